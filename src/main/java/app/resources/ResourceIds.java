package app.resources;

/**
 * Resource identifiers.
 */
public abstract class ResourceIds {
    //
    // Public Constant Data Members
    //

    // These are actually defined in R.id
    public static final int firstResourceId = app.R.id.app_resource_01; // ==> 2131427408
    /**
     * Both constants alias R.id entries, so they follow the resource definitions.
     */
    public static final int secondResourceId = app.R.id.app_resource_02; // ==> 2131427424

    // This is actually defined in R.id
    public static final int resourceId = app.R.id.app_resource_05; // ==> 2131034148
}
