package app.resources;

/**
 * Resource identifiers.
 */
public abstract class ResourceIdsA {
    //
    // Public Constant Data Members
    //

    // This is actually defined in R.id
    public static final int resourceId = app.R.id.app_resource_05; // ==> 2131034148
}
