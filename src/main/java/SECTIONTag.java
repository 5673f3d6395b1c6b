/*
 * Reads the attributes of a section tag (name, file, command, database, index, key, beta, xmlname
 * and count) into fields once, at construction. The second constructor also keeps query data and a
 * session. With query data, an attribute value containing "[$field]" is replaced by the query's
 * value for that field; without it, such a value becomes null. Getters expose the strings, and
 * readrecords is a counter callers set and read back.
 */
import java.io.IOException;

import javax.servlet.http.HttpSession;

public class SECTIONTag {
    String sName;
    String sFile;
    String sCommand;
    String sDatabase;
    String sIndex;
    String sKey;
    String sBeta;

    private String sXMLName = null;
    
    int count;
    int index;
    int readrecords;

    private UnikumData udQuery = null;
    private HttpSession session = null;


    /**
     * Has no query data, so any attribute holding "[$" is read as null.
     */
    public SECTIONTag(String psAll) {
        // Only the text before the first '>' is searched for attributes.
        String at = psAll.substring(0,psAll.indexOf('>'));
        sName = readParameter(at,"name");
        sFile = readParameter(at,"file");
        sCommand = readParameter(at,"command");
        sDatabase = readParameter(at,"database");
        sIndex = readParameter(at,"index");
        sKey = readParameter(at,"key");
        sBeta = readParameter(at,"beta");
        sXMLName = readParameter(at,"xmlname");
        readrecords = 0;
        index = 0;

        try{
            // A missing or non-numeric count leaves count at 0.
            this.count = Integer.parseInt(this.readParameter(at,"count"));
        } catch(NumberFormatException n) {
            this.count = 0;
        } catch(NullPointerException np) {
            this.count = 0;
        }
    }

    public SECTIONTag(String psAll, UnikumData pudQuery, HttpSession psession) throws IOException {
        
        String at = psAll.substring(0,psAll.indexOf('>'));
        // udQuery must be set before the attribute reads below, because readParameter consults it
        // for "[$" values.
        this.udQuery = pudQuery;
        this.session = psession;

        sName = readParameter(at,"name");
        sFile = readParameter(at,"file");
        sCommand = readParameter(at,"command");
        sDatabase = readParameter(at,"database");
        sIndex = readParameter(at,"index");
        sKey = readParameter(at,"key");
        sBeta = readParameter(at,"beta");
        sXMLName = readParameter(at,"xmlname");
        readrecords = 0;
        index = 0;
        try{
            this.count = Integer.parseInt(this.readParameter(at,"count"));
        } catch(NumberFormatException n) {
            this.count = 0;
        } catch(NullPointerException np) {
            this.count = 0;
        }
    }

    // Values of the form "[$field]" are resolved through the query data, if any
    String readParameter(String input, String paramName) {
        UniTag t = new UniTag();
        if (t.getPos(input,paramName) ) {
            String value = input.substring(t.iStartData, t.iEndData);
            int ix = value.indexOf("[$");
            if (ix > -1) {
                if (udQuery != null) {
                    int iEnd = value.indexOf("]", ix);
                    // Example: value "[$cust]" gives ix 0 and iEnd 6, so "$cust" is looked up. The
                    // whole value, including any text before "[", becomes the lookup result.
                    // Without a closing ']', everything after '[' is looked up.
                    value = udQuery.find(value.substring(ix+1, iEnd < 0 ? value.length() : iEnd));
                } else {
                    value = null;
                }
            }
            return value;
        }
        return null;
    }

    public String getName(){ return sName; }
    
    public String getFile(){ return sFile; }
    
    public String getCommand(){ return sCommand; }
    
    public String getDatabase(){ return sDatabase; } 
    
    public String getIndex(){ return sIndex; }
    
    public String getKey(){ return sKey; }
    
    public String getBeta(){ return sBeta; }
    
    /**
     * Gives null for a missing or empty xmlname, otherwise the name in lower case.
     */
    public String getXMLName(){ return (sXMLName==null || sXMLName.equals("")) ? null : sXMLName.toLowerCase(); }

    public boolean isXMLSection(){ return (sXMLName!=null)?!"".equals(sXMLName):false; }
    
    public boolean hasKey(){ return (sKey!=null)?!"".equals(sKey):false; }
    
    public int count(){ return count; }
  
    public int getreadrecords(){ return readrecords; }

    public void setreadrecords( int piCount ){ readrecords = piCount; }
  
    /**
     * Missing or non-numeric text resets the counter to 0.
     */
    public void setreadrecords( String psCount ){
        try{  
            readrecords = Integer.parseInt(psCount);
        } catch(NumberFormatException n){
            readrecords = 0;
        } catch(NullPointerException np){
            readrecords = 0;
        }
    }
}
