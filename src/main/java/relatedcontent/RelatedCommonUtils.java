package relatedcontent;

import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

import java.util.Properties;
import java.util.Vector;

public class RelatedCommonUtils
{
   /**
    * Gets a boolean value from a Properties map based on a key with a 1/0 value.
    * @param props Map of properties to search
    * @param key Key for the property
    * @param defaultValue Default boolean value
    * @return true/false
    */
   public static boolean getBoolValue(Properties props, String key, boolean defaultValue)
   {
      String tempStr = props.getProperty(key);
      boolean value = StringUtils.convertToBool(tempStr, defaultValue);
      return value;
   }

   /**
    * Gets a boolean value from a DataBinder based on a key with a 1/0 value.
    * @param binder DataBinder to search
    * @param key Key for the local value
    * @param defaultValue Default boolean value
    * @return true/false
    */
   public static boolean getBoolValue(DataBinder binder, String key, boolean defaultValue)
   {
      String tempStr = binder.getLocal(key);
      boolean value = StringUtils.convertToBool(tempStr, defaultValue);
      return value;
   }

   /**
    * Gets a boolean value from a Current Row info of ResultSet based on the key with a 1/0 value.
    * @param rset ResultSet to search
    * @param key Column name/Key for the boolean value
    * @param defaultValue Default boolean column value
    * @return true/false
    */
   public static boolean getBoolValue(ResultSet rset, String key, boolean defaultValue)
   {
      String tempStr = ResultSetUtils.getValue(rset, key);
      boolean value = StringUtils.convertToBool(tempStr, defaultValue);
      return value;
   }

   /**
    * Sets (or adds) a 1/0 value to DataBinder based on a key.
    * @param binder DataBinder to set
    * @param key Key for the local value
    * @param value true/false
    * @param isEmptyIfFalse If true, then an empty string is use in place of a "0" 
    */
   public static void putBoolValue(DataBinder binder, String key, boolean value,
      boolean isEmptyIfFalse)
   {
      String valueStr = convertBoolToStr(value, isEmptyIfFalse);
      binder.putLocal(key, valueStr);
   }

   /**
    * Sets a 1/0 value in the current row of a DataResultSet based on a key.
    * @param drset DataResultSet to set
    * @param key Column name for the value
    * @param value true/false
    * @param isEmptyIfFalse If true, then an empty string is use in place of a "0" 
    */
   public static void putBoolValue(DataResultSet drset, String key, boolean value,
      boolean isEmptyIfFalse)
      throws DataException
   {
      String valueStr = convertBoolToStr(value, isEmptyIfFalse);
      int index = ResultSetUtils.getIndexMustExist(drset, key);
      drset.setCurrentValue(index, valueStr);
   }

   /**
    * A helper method to covert a boolean to a "1"/"0" string value.
    * @param value true/false
    * @param isEmptyIfFalse If true, then an empty string is use in place of a "0" 
    * @return String representation (1/0/empty)
    */
   protected static String convertBoolToStr(boolean value, boolean isEmptyIfFalse)
   {
      String valueStr = null;
      if (value)
      {
         valueStr = "1";
      }
      else if (isEmptyIfFalse)
      {
         valueStr = "";
      }
      else
      {
         valueStr = "0";
      }

      return valueStr;
   }

   /**
    * Gets an integer value from a Properties map based on a key.
    * @param props Map of properties to search
    * @param key Key for the property
    * @param defaultValue Default integer value
    * @return  int value
    */
   public static int getIntValue(Properties props, String key, int defaultValue)
   {
      String tempStr = props.getProperty(key);
      int value = NumberUtils.parseInteger(tempStr, defaultValue);
      return value;
   }

   /**
    * Gets an integer value from a DataBinder based on a key.
    * @param binder DataBinder to search
    * @param key Key for the local value
    * @param defaultValue Default integer value
    * @return  int value
    */
   public static int getIntValue(DataBinder binder, String key, int defaultValue)
   {
      String tempStr = binder.getLocal(key);
      int value = NumberUtils.parseInteger(tempStr, defaultValue);
      return value;
   }

   /**
    * Gets an integer value from current row info of a ResultSet based on a key.
    * @param rset ResultSet to search
    * @param key Column name/Key for the integer value
    * @param defaultValue Default integer value
    * @return  int value
    */
   public static int getIntValue(ResultSet rset, String key, int defaultValue)
   {
      String tempStr = ResultSetUtils.getValue(rset, key);
      int value = NumberUtils.parseInteger(tempStr, defaultValue);
      return value;
   }

   /**
    * Trims a string.
    * @param str String to process
    * @param isEmptyIfNull If true, IF str is null method returns an empty string ELSE null
    * @return  trimmed string
    */
   public static String trimValue(String str, boolean isEmptyIfNull)
   {
      if (str == null)
      {
         if (isEmptyIfNull)
         {
            str = "";
         }
      }
      else
      {
         str = str.trim();
      }

      return str;
   }

   /**
    * Trims a list of local data values in a DataBinder based on a field list.
    * The fields are updated in the DataBinder.
    * @param binder DataBinder to process
    * @param fieldListStr String delimited list of fields
    */
   public static void trimValues(DataBinder binder, String fieldListStr)
   {
      Vector fieldList = StringUtils.parseArrayEx(fieldListStr, ',', '^', true);

      int numFields = fieldList.size();
      for (int i = 0; i < numFields; i++)
      {
         String field = (String)fieldList.elementAt(i);

         // get current data value
         String value = binder.getLocal(field);

         // trim value leaving null values untouched
         value = trimValue(value, false);
         if (value != null)
         {
            binder.putLocal(field, value);
         }
      }
   }

   /**
    * Processes a single value of a value pair into two "sub" values based on a delimiter.
    * @param value Value pair string such as "xyz:abc"
    * @param separator Separator character such as ":"
    * @param firstDefault Alternative first value to use if nothing is present
    * @param secondDefault Alternative second value to use if nothing is present
    * @return  two sub values
    */
   public static String[] parseValuePair(String value, char separator, String firstDefault,
      String secondDefault)
   {
      String[] values = new String[2];

      value = trimValue(value, true);
      if (value.equals(""))
      {
         values[0] = firstDefault;
         values[1] = secondDefault;
      }
      else
      {
         int index = value.indexOf(separator);
         if (index == 0)
         {
            values[0] = firstDefault;
            values[1] = value.substring(1);
         }
         else if (index < 0)
         {
            values[0] = firstDefault;
            values[1] = value;
         }
         else
         {
            values[0] = value.substring(0, index);
            values[1] = value.substring(index + 1);
         }
      }

      return values;
   }

   /**
    * Processes a list of values into two "sub" values based on a delimiter.
    * @param value Value pair string such as "xyz:abc"
    * @param delimiter Delimiter character such as ","
    * @param separator Separator character such as ":"
    * @param firstDefault Alternative first value to use if nothing is present
    * @param secondDefault Alternative second value to use if nothing is present
    * @return  list of two sub values
    */
   public static String[][] parseValuePairs(String value, char delimiter, char separator,
      String firstDefault, String secondDefault)
   {
      Vector valuePairList = StringUtils.parseArrayEx(value, delimiter, delimiter, true);

      int numPairs = valuePairList.size();
      String[][] values = new String[numPairs][2];

      for (int i = 0; i < numPairs; i++)
      {
         String valuePair = (String)valuePairList.elementAt(i);
         values[i] = parseValuePair(valuePair, separator, firstDefault, secondDefault);
      }

      return values;
   }

   /**
    * Creates a list-based map from a DataResultSet.  All field values of a row are
    * combined with a ":" delimiting them. Each row is present in the map with a value of '1'.
    * @param drset DataResultSet containing the rows
    * @return  Properties map of "{value1}:{value2}..." keys with values of "1"
    */
   public static Properties createMapFromSet(DataResultSet drset)
   {
      Properties props = new Properties();

      int numFields = drset.getNumFields();
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
         String key = "";

         for (int i = 0; i < numFields; i++)
         {
            String curValue = drset.getStringValue(i);
            if (i > 0)
            {
               key += ":";
            }
            key += curValue;
         }

         props.put(key, "1");
      }

      return props;
   }

   /**
    * Merges a list of DataResultSets into a new set with a list of the combined fields and the 
    * combined values.  The list of DataResultSets does not need a common set of columns.
    * @param drsets DataResultSet[] containing the sets to merge
    * @return  Merge combined DataResultSet
    */
   public static DataResultSet mergeResultSets(DataResultSet[] drsets)
      throws DataException
   {
      int numSets = drsets.length;
      if (numSets == 0)
      {
         return null;
      }
      else if (numSets == 1)
      {
         return drsets[0];
      }

      // build a list of fields to add
      Vector fieldList = new Vector();
      Properties fieldMap = new Properties();
      for (int i = 0; i < numSets; i++)
      {
         DataResultSet drset = drsets[i];
         if (drset.isEmpty())
         {
            continue;
         }

         int numFields = drset.getNumFields();
         for (int j = 0; j < numFields; j++)
         {
            FieldInfo fi = new FieldInfo();
            drset.getIndexFieldInfo(j, fi);

            if (fieldMap.getProperty(fi.m_name) == null)
            {
               fieldList.addElement(fi);
               fieldMap.put(fi.m_name, "1");
            }
         }
      }

      // build merged set and copy selected data items into it
      DataResultSet mergedSet = new DataResultSet();
      mergedSet.appendFields(fieldList);
      for (int i = 0; i < numSets; i++)
      {
         DataResultSet drset = drsets[i];

         int numFields = drset.getNumFields();
         for (drset.first(); drset.isRowPresent(); drset.next())
         {
            Vector mergedRow = mergedSet.createEmptyRow();

            for (int j = 0; j < numFields; j++)
            {
               String fieldName = drset.getFieldName(j);
               String fieldValue = drset.getStringValue(j);

               if (!fieldValue.equals(""))
               {
                  int index = ResultSetUtils.getIndexMustExist(mergedSet, fieldName);
                  mergedRow.setElementAt(fieldValue, index);
               }
            }

            mergedSet.addRow(mergedRow);
         }
      }

      return mergedSet;
   }

   /**
    * Checks if a value is not null and is not an empty string otherwise a DataException is thrown
    * for a required value missing.
    * @param field Field name to test
    * @param value Value of field to test
    */
   public static void checkRequiredValue(String field, String value)
      throws DataException
   {
      if (value == null || value.trim().equals(""))
      {
         String errorMsg = LocaleResources.getString("csRelatedContentValueMissing",
            null, field); 
         throw new DataException(errorMsg);
      }
   }
}
