/*
 * Holds up to five text segments read from attributes. The Text attribute decides whether element
 * text may later be appended to the cluster, field and well segments. Segments from attributes
 * carry flag false. Segments created by the set methods carry the current textEnabled value.
 */
package xml.model;

import org.xml.sax.Attributes;

import app.util.ConvertUtils;

public final class Report {

  private boolean textEnabled;

  /**
   * Inner, non-static class, so each Segment holds a reference to its enclosing Report.
   */
  public final class Segment {
    public Segment() {
      text = "";
      flag = false;
    }
    public Segment(String text, boolean flag) {
      this.setText(text);
      this.flag = flag;
    }

    public final int getIntValue() {
      return text != null ? ConvertUtils.parseIntClampedIf(text, Boolean.TRUE) : 0;
    }

    public final String getText() {
      return text;
    }

    public final boolean isFlag() {
      return flag;
    }

    public final void setText(final String text) {
      this.text = (text != null) ? text : ""; // make sure text is not null
    }

    private String text;
    private boolean flag;
  }

  private Segment brigade;
  private Segment cluster;
  private Segment well;
  private Segment work;
  private Segment field;

  public Report(Attributes attributes) {
    String valueBrigade = attributes.getValue("Brigade");
    String valueCluster = attributes.getValue("Cluster");
    String valueWell = attributes.getValue("Well");
    String valueWork = attributes.getValue("Work");
    String valueField = attributes.getValue("Field");
    String valueText = attributes.getValue("Text");
    // Gates all three append methods; when it is false, their input is discarded.
    textEnabled = valueText != null && Boolean.parseBoolean(valueText);
    brigade = (valueBrigade != null) ? new Segment(valueBrigade, false) : null;
    cluster = (valueCluster != null) ? new Segment(valueCluster, false) : null;
    well = (valueWell != null) ? new Segment(valueWell, false) : null;
    work = (valueWork != null) ? new Segment(valueWork, false) : null;
    field = (valueField != null) ? new Segment(valueField, false) : null;
  }

  public final void appendCluster(String cluster) {
    if (!textEnabled)
      return;
    if (cluster == null)
      cluster = "";
    // The first chunk with no segment yet creates one flagged true, since textEnabled is true by
    // this point. Otherwise the text is concatenated and the existing flag is kept. Example:
    // Cluster="A" then "B" gives "AB" with flag false.
    if (this.cluster == null)
      setCluster(cluster);
    else
      this.cluster.setText(this.cluster.getText() + cluster);
  }

  public final void appendField(String field) {
    if (!textEnabled)
      return;
    if (field == null)
      field = "";
    if (this.field == null)
      setField(field);
    else
      this.field.setText(this.field.getText() + field);
  }

  public final void appendWell(String well) {
    if (!textEnabled)
      return;
    if (well == null)
      well = "";
    if (this.well == null)
      setWell(well);
    else
      this.well.setText(this.well.getText() + well);
  }

  public final Segment getBrigade() {
    // Returns a new empty segment when absent, so callers never get null, but edits to that
    // returned segment are not stored in the report.
    return  brigade != null ? brigade : new Segment();
  }

  public final Segment getCluster() {
    return  cluster != null ? cluster : new Segment();
  }

  public final Segment getField() {
    return  field != null ? field : new Segment();
  }

  public final Segment getWell() {
    return  well != null ? well : new Segment();
  }

  public final Segment getWork() {
    return  work != null ? work : new Segment();
  }

  public final void setCluster(String text) {
    // Replaces any existing segment; its flag takes the current textEnabled value.
    cluster = new Segment(text, textEnabled);
  }

  public final void setField(String text) {
    field = new Segment(text, textEnabled);
  }

  public final void setWell(String text) {
    well = new Segment(text, textEnabled);
  }

}
