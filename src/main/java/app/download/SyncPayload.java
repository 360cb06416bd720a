/*
 * Holds a label, a list of names and two JSON arrays as mutable state. A new or reset instance has
 * an empty label, an empty list and two empty arrays.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SyncPayload{
  private List<String> names;
  private String label;
  private JSONArray primary;
  private JSONArray secondary;
  public SyncPayload(){
      names = new ArrayList<String>();
      primary = new JSONArray();
      secondary = new JSONArray();
      label="";
    }
  public void addName(String name){
    if(names==null)names = new ArrayList<String>();
    names.add(name);
  }
  public JSONArray getPrimary(){
    return primary;
  }
  public JSONArray getSecondary(){
    return secondary;
  }
  public String getLabel(){
    return label;
  }
  /**
   * Recreates the list if it is null, so this method never returns null. It hands back the live
   * list, so additions through it change this payload.
   */
  public List<String> getNames(){
    if(names==null)names = new ArrayList<String>();
    return names;
  }
  /**
   * Assigns fresh empty objects instead of clearing the current ones, so lists or arrays fetched
   * earlier keep their contents.
   */
  public void reset(){
    names = new ArrayList<String>();
    primary = new JSONArray();
    secondary = new JSONArray();
    label="";
  }
  public void setPrimary(JSONArray array){
    primary = array;
  }
  public void setSecondary(JSONArray array){
    secondary = array;
  }
  public void setLabel(String l){
    label = l;
  }
}
