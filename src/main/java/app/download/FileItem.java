/*
 * Holds a name and a numeric type code for one entry in a file list, and orders entries by type
 * first, then by name.
 */
package app.download;

public class FileItem implements Comparable{
  private String name;
  private Integer type;
  public static final Integer TYPE_FILE = 1;
  public static final Integer TYPE_FOLDER = 2;
  public static final Integer TYPE_UP = 3;

  public FileItem(String name,Integer type){
    this.name = name;
    this.type = type;
  }

  public Integer getType(){
    return this.type;
  }
  public String getName(){
    return name;
  }
  /**
   * Type codes compare as numbers, so a file (1) sorts before a folder (2), and a folder before an
   * up entry (3). A null or non-FileItem argument, or a null name on either side, yields
   * Integer.MAX_VALUE.
   */
  public int compareTo(Object comparestu){
    if (comparestu == null) return Integer.MAX_VALUE;
    if (!(comparestu instanceof FileItem)) return Integer.MAX_VALUE;
    FileItem other = (FileItem)comparestu;

    if ((other.getName() == null) || (name == null)) {
      return Integer.MAX_VALUE;
    }
    if (!type.equals(other.getType())) {
      return type.compareTo(other.getType());
    }
    return name.compareTo(other.getName());
  }
}
