/*
 * Shows one row per map in a list of item maps, reusing inflated rows through a holder stored as
 * the row's tag, shortening long text, and tracking which rows are checked. getView fills a row
 * from its map and wires the row's check box to this adapter, with the row's ItemKey as the box's
 * tag. onCheckedChanged then adds or removes that key in selectApps and writes the new state back
 * into the matching map. Because of that write-back, a recycled row shows the right state when it
 * is bound again.
 */
package tw.belrovo.FastAppInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//MySimpleAdapter extends SimpleAdapter。
//SimpleAdapter是一種很好的Adapter，可讓各組件應用map的對應，讓開發者在進行ListView的設計變的更加容易。

public class MySimpleAdapter extends SimpleAdapter implements
		CompoundButton.OnCheckedChangeListener {

	Context myContext;
	int Myposition;		//Myposition為ListView Item的Position
	Map<String, Object> item;
	ArrayList<HashMap<String, Object>> myData;	//宣告一個Container，用來儲存Data。

	/**
	 * Only onCheckedChanged changes this list. getView restores a box's state with the listener
	 * detached, so redrawing a row neither adds nor removes a key.
	 */
	private List<String> selectApps = new ArrayList<String>();    //宣告一個List，名稱為selectApps

    //ViewHolder是為了優化效能所設立的一個類別。
    //ViewHolder內容為儲存5個TextView、1個ImageView和1個CheckBox。
    //TextView的內容為：Title、Version、FilePath、Size、Key。
	static class ViewHolder {
		TextView title;
		TextView version;
		TextView filePath;
		TextView size;
		TextView key;
		ImageView image;
		CheckBox checkBox;
	}

	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		
		super(context, data, resource, from, to);
		myContext = context;
		// This cast fails at run time unless data is an ArrayList. The two setCheckBox methods
		// edit these same maps, which getItem also returns.
		myData = (ArrayList<HashMap<String, Object>>) data;
	}
	
	//此處傳回selectApps
	public List<String> getSelectApps() { 	//selectApps為已勾選項目的ItemKey
		return selectApps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
	    ViewHolder holder;

	    //若convertView為Null，表示尚未建立元件。
	    if (convertView == null) {
	    	//新增外觀(來自R.layout.list_items)
	    	convertView = LayoutInflater.from(
					myContext).inflate(R.layout.list_items, parent, false);	
	    	//新增自己的ViewHolder
	    	holder = new ViewHolder();
	    	//以下為各layout的ID。
	        holder.image = (ImageView) convertView.findViewById(R.id.ItemImage);
	        holder.title = (TextView) convertView.findViewById(R.id.ItemTitle);
	        holder.filePath = (TextView) convertView.findViewById(R.id.ItemText);
	        holder.size = (TextView) convertView.findViewById(R.id.ItemSize);
	        holder.key = (TextView) convertView.findViewById(R.id.ItemKey);
	        holder.version = (TextView) convertView.findViewById(R.id.ItemVersion);
	        holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
	        convertView.setTag(holder);
	    
	    } else { //若convertView不為Null，表示已經建立元件。
	    	//get the ViewHolder back to get fast access to the TextViews
	    	//找回所存取的Holder，並由此取得各TextView。
	    	holder = (ViewHolder) convertView.getTag();
	    }
	    

	    this.Myposition = position;	//取得ListView Item的Position。
	    //從Position取的Data，並將其存成Map格式，名稱為:Item。
	    this.item =(Map<String, Object>) this.getItem(position);
	    
	    holder.image.setBackgroundDrawable((Drawable) item.get("ItemImage"));	//套用Drawable
	    holder.size.setText((String) this.item.get("ItemSize"));	//套用String
	    holder.key.setText((String) this.item.get("ItemKey"));	//套用String
	    //若Version字串大於10個字元，僅擷取前10個字元。
	    String Version = (String)this.item.get("ItemVersion");
	    // For example, a 13-character version such as "1.2.3.4567890" is shown as "1.2.3.4567...".
	    // A null version skips the cut and is passed to setText unchanged.
	    if(Version != null && Version.length() > 10)
	    	holder.version.setText(Version.substring(0, 10) + "...");	//套用String
	    else
	    	holder.version.setText((String)this.item.get("ItemVersion")); //套用String
	    //若FilePath字串大於38個字元，僅擷取前38個字元。
	    String FilePath = (String)this.item.get("ItemText");
	    if(FilePath != null && FilePath.length() > 38)
	    	holder.filePath.setText(FilePath.substring(0, 38) + "...");	//套用String
	    else
	    	holder.filePath.setText((String)this.item.get("ItemText"));	//套用String
	    //若Title字串大於23個字元，僅擷取前23個字元。
	    String Title = (String)this.item.get("ItemTitle");
	    if(Title != null && Title.length()> 23)
	    	holder.title.setText(Title.substring(0, 23) + "...");	//套用String
	    else
	    	holder.title.setText((String)this.item.get("ItemTitle"));	//套用String
	    
	    //重複使用的元件仍掛著舊的Listener，先移除以免改到前一個項目的資料
	    holder.checkBox.setOnCheckedChangeListener(null);
	    // The stored Boolean is unboxed here, so every map must hold a non-null value under
	    // ItemCheckBox.
	    holder.checkBox.setChecked((Boolean) this.item
				.get("ItemCheckBox"));	//套用Boolean
	    // The tag tells onCheckedChanged which item the box belongs to, because one listener
	    // serves every row.
	    holder.checkBox.setTag((String)this.item.get("ItemKey"));	//套用String
	    holder.checkBox.setOnCheckedChangeListener(this);	//套用更動Listener

	    //convertView是一個元件總合，用來顯示在螢幕上
	    return convertView;
	}
	
	//按下checkBox後，會處理其事件，判別是否勾選。
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A box that is checked again after being unchecked adds its key once more, after the
		// earlier remove.
		if (!isChecked) {	//沒打勾
			this.selectApps.remove((String) buttonView.getTag());	//將selectApps移除
			this.setCheckBoxUnClick((String) buttonView.getTag());	//更新資料
			buttonView.setChecked(false);	//確保未被勾選
		} else {	//有打勾
			this.selectApps.add((String) buttonView.getTag());	//將selectApps列入
			this.setCheckBoxClick((String) buttonView.getTag());	//更新資料
		}
	}
	
	/**
	 * This loop stops at the first map whose ItemKey matches. It calls equals on each map's
	 * ItemKey, so none of those may be null. A key with no match changes nothing.
	 */
	public void setCheckBoxClick(String ItemKey) {
		//myData存有各APK的資料
		for (HashMap<String, Object> f : myData) {	
			//若ItemKey等於APK packageName
			if (f.get("ItemKey").equals(ItemKey)) {
				//將該ID設為TRUE
				f.put("ItemCheckBox", true);
			break;
			}
		}
	}

	/**
	 * This is the mirror of setCheckBoxClick: it clears the flag on the first match, so the next
	 * getView for that row shows it unchecked.
	 */
	public void setCheckBoxUnClick(String ItemKey) {
		for (HashMap<String, Object> f : myData) {
			if (f.get("ItemKey").equals(ItemKey)) {
				f.put("ItemCheckBox", false);
			break;
			}
		}
	}

}
