/*
 * Reads the opening tag at the start of a layout string and exposes its name attribute. A value
 * holding "[$" is resolved through the UnikumData query when one is given.
 */
import java.io.IOException;

public class XMLGRAPHICTag {

  private String at = null;
  public String name = null;
  private int index = 0;
  private UnikumData udQuery = null;

  public XMLGRAPHICTag(String s, int index, UnikumData udQuery) throws IOException {

    // Keeps text up to and including the first '>'; with no '>' indexOf gives -1 and the tag is
    // empty.
    at = s.substring(0, s.indexOf('>') + 1);

    this.index = index;
    this.udQuery = udQuery;

    name = readParameter(at, "name");
  }

  private String readParameter(String tag, String key) {

    UniTag tagPos = new UniTag();
    if (tagPos.getPos(tag, key)) {
      String value = tag.substring(tagPos.iStartData, tagPos.iEndData);
      int ix = value.indexOf("[$");
      // The lookup replaces the whole value, so text outside the brackets is dropped; with no
      // query the value becomes null.
      if (ix > -1) {
        if (udQuery != null) {
          // The lookup key starts after '[' and ends before the next ']', or at the end, e.g.
          // "[$ID]" looks up "$ID".
          int iEnd = value.indexOf("]", ix);
          value = udQuery.find(value.substring(ix+1, iEnd < 0 ? value.length() : iEnd));
        } else {
          value = null;
        }
      }
      return value;
    } else {
      return null;
    }
  }

  public String getName() {
    return name;
  }
}
