/*
 * Turns a list of FileItem entries into rows of a list view. The adapter reads and counts entries
 * straight from the list it was given, inflates the given layout for each row, and fills in that
 * row's name text and icon.
 */
package app.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.mobile.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {

  private List<FileItem> items;

  private int layoutResourceId;

  private Context context;
  private LayoutInflater mInflater;

  public FileListAdapter(Context context, int layoutResourceId, List<FileItem> items) {
    super(context, layoutResourceId, android.R.id.text1, items);
    this.items = items;
    this.context = context;

    this.layoutResourceId = layoutResourceId;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  /**
   * Returns null instead of throwing when the list is null or empty, or when the index is at or
   * past its size.
   */
  public FileItem getItem(int i) {
    return ((items != null) && (!items.isEmpty()) && (items.size() > i)) ? items.get(i) : null;
  }

  public int getCount(){
    if(items == null)return 0;
    return items.size();
  }
  /**
   * The row id is the entry's type code, so all rows of one type share an id. A missing entry
   * gives 0.
   */
  public long getItemId(int position) {
    if (getItem(position) == null) {
      return 0L;
    }
    return getItem(position).getType();
  }

  /**
   * A recycled convertView is reused and only its text and icon are reset. Otherwise the row
   * layout is inflated with no parent.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {

      view = mInflater.inflate(layoutResourceId, null);
    }
    FileItem item = getItem(position);
    TextView nameTextView = (TextView) view.findViewById(R.id.file_name);
    nameTextView.setText(item.getName());
    ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
    if (FileItem.TYPE_FOLDER == item.getType() || FileItem.TYPE_FILE == item.getType()) {
      imageView.setImageResource(R.drawable.ic_folder);
    } else{
      imageView.setImageResource(R.drawable.ic_file);
    }
    return view;
  }

}
