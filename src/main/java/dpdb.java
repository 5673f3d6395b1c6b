import java.util.Vector;

/**
 * This class is used to store all the info
 * for the Data Phile. It contains the records.
 * These may be either sections or parameters.
 */

class dpdb {

  protected Vector m_Desc;    // Tag names
  protected Vector m_Data;    // Component values, one per tag for each record
  protected int    m_ix;

 public dpdb(int iMaxDesc, int iMaxData)
    {
      m_Desc = new Vector(iMaxDesc);
      m_Data = new Vector(iMaxData);
    }

 public void addDesc(String sName)
    {
      m_Desc.addElement( sName);
    }

 public void addData(String sData)
    {
      m_Data.addElement( sData);
    }

 /**
  * Adds a tag and a value together; later records add values alone, so this keeps step only for
  * the first record.
  */
 public void add(String sName, String sData)
    {
      addDesc( sName);
      addData( sData);
    }

 public void trim()
    {
      m_Desc.trimToSize();
      m_Data.trimToSize();
    }

 public int count()
    {
      if( m_Desc.size() == 0)
        return 0;
      // Values are stored record by record, one per tag, so 3 tags and 7 values give 2 records; a
      // partial last record is not counted.
      return (m_Data.size() / m_Desc.size());
    }

 // Return the value by tag name and index

 public String get(String sName)
    {
      return get(sName, 0);
    }

 public String get(String sName, int iIndex)
    {
      // Tag name is at iField
      int iField = m_Desc.indexOf( sName);

      // If not found, return empty string
      if (iField < 0)
        return "";

      // Data may contain multiple components
      // with the same tags.
      int iRecordField = (iIndex * m_Desc.size()) + iField;

      // With 3 tags, record 2 of tag 1 sits at 2*3+1 = 7; an index past the end gives an empty
      // string, like a missing tag.
      if (iRecordField >= m_Data.size())
        return "";

      return (String) m_Data.elementAt( iRecordField);
    }

  // Step through the records one at a time

 public String gettag( int ix)
   {
     String sData;

     int iDescRows = m_Desc.size();
     if( iDescRows == 0)
       return null;

     int iDataRows = m_Data.size();
     if (ix >= iDataRows)
       return null;

     // Values are walked in storage order, so the tag repeats every iDescRows values; with 3 tags,
     // value 4 pairs with tag 1.
     sData = (String) m_Desc.elementAt(ix % iDescRows);
     sData += "=";
     sData += (String) m_Data.elementAt(ix);
     return sData;
   }

 public int findBeginsWith( int ix, String sPattern)
    {
      String sData;

      int iDescRows = m_Desc.size();
      if( iDescRows == 0)
        return -1;

      int iDataRows = m_Data.size();

      // The search includes ix itself, so pass the last match plus one to find the next.
      while( ix < iDataRows)
      {
        sData = (String) m_Desc.elementAt( ix % iDescRows);
        if( sData.startsWith( sPattern))
          return ix;
        ix++;
      }

      return -1;
    }

public int firsttag()
{
  m_ix = 0;
  return nexttag();
}

public int nexttag()
{
  // The position is returned before advancing, so the first call after firsttag yields 0; -1 means
  // no tags or no more values.
  int ix = m_ix;
  int iDescRows = m_Desc.size();
  if( iDescRows == 0)
    return -1;
  if (m_ix >= m_Data.size())
    return -1;
  m_ix++;
  return ix;
}

} // end class 'dpdb'
