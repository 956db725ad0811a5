/* Stand-in for Oracle Content Server: a table of string values with a current row. */
package intradoc.data;

public interface ResultSet
{
  /* Whether the set has no rows. */
  boolean isEmpty();

  /* Whether the current row is a row of the set. */
  boolean isRowPresent();

  /* Moves to the first row; true when there is one. */
  boolean first();

  /* Moves to the next row; true when there is one. */
  boolean next();

  /* Returns the number of fields. */
  int getNumFields();

  /* Returns the name of field i. */
  String getFieldName(int i);

  /* Returns the value of field i in the current row. */
  String getStringValue(int i);

  /* Fills fi for the named field; false when it does not exist. */
  boolean getFieldInfo(String name, FieldInfo fi);

  /* Fills fi for field i. */
  void getIndexFieldInfo(int i, FieldInfo fi);
}
