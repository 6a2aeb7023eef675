/*
 * Lets the user pick one or more brands from a list grouped by initial letter, starting from the
 * brands passed in the "brands" extra and returning the chosen set in a "brands" extra with
 * RESULT_OK. onCreate loads the preselected brands into selecteds, wires the buttons and the
 * letter side bar, shows a progress box and starts LoadDataTask. The task's result reaches
 * handleResult on the UI thread, which builds the flat row list and the letter-to-row map and
 * installs CustomAdapter. The side bar jumps through letterPosMap, each row checkbox adds to or
 * removes from selecteds, and the OK button copies selecteds into the result.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.R;
import com.meltetec.controls.LetterSideBar;
import com.meltetec.domain.Brand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.CacheableImageView;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

/**
 * 选择品牌.
 */
public class ChooseBrandActivity extends Activity
{	
	/**
	 * Keyed by brand id, so a brand is held at most once.
	 */
	private Map<Integer, Brand> selecteds;	// 已选择.
	/**
	 * Flat rows as shown on screen: one header row per letter, followed by that letter's brands;
	 * the adapter's type and enabled checks index this list directly by position.
	 */
	private List<BrandItem> itemList;
	private ListView listView;	
	private ProgressBox progressBox;
	private LetterSideBar sideBar;
	/**
	 * Maps a letter to the position of its header row in itemList; it stays null until data has
	 * loaded, so side-bar touches before that do nothing.
	 */
	private HashMap<String, Integer> letterPosMap;
	private CustomAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_brand);	
		
		// 已选的品牌.
		selecteds = new HashMap<Integer, Brand>();
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null )
		{
			Object obj = bundle.get("brands");
			if( obj != null )
			{
				// The extra is read as an array and each element is cast to Brand; brands with the
				// same id collapse into one entry, and the last one wins.
				Object[] objs = (Object[])obj;
				for(Object o : objs)
				{
					Brand brand = (Brand)o;
					selecteds.put(brand.getId(), brand);
				}
			}
		}
		
		ImageView backImage = (ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// An empty selection only shows a prompt, and the activity stays open.
				if( selecteds == null || selecteds.size() <= 0 )
				{
					MessageBox.prompt(ChooseBrandActivity.this, "请选择至少一个品牌。");
					return;
				}
				
				// 新品牌.
				Intent intent = new Intent();				
				// The array follows HashMap value order, which is not the on-screen order.
				Brand[] newBrands = new Brand[selecteds.size()];
				selecteds.values().toArray(newBrands);
				intent.putExtra("brands", newBrands);
				
				// 返回.
				setResult(Activity.RESULT_OK, intent);
				
				// finish.
				finish();				
			}			
		});
		
		listView = (ListView)findViewById(R.id.listView);		
		
		sideBar = (LetterSideBar)findViewById(R.id.sideBar);
		sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener()
		{			
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// Letters that have no brands are ignored, so the list does not move.
				if( letterPosMap != null && letterPosMap.containsKey(s) )
				{
					listView.setSelection( letterPosMap.get(s) );
				}								
			}
		});	
		
		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");		
			
		// 读取数据.
		LoadDataTask task = new LoadDataTask(this);
		// The argument is not read by doInBackground.
		task.execute(0);
	}
	
	@Override
	protected void onDestroy()
	{
		progressBox.dismiss();
		super.onDestroy();
	}
	
	/**
	 * 加载数据.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, List<Brand>>
	{
		private ChooseBrandActivity activity;
		
		public LoadDataTask(ChooseBrandActivity activity)
		{
			this.activity = activity;
		}
		
		@Override
		protected List<Brand> doInBackground(Integer... arg0)
		{
			List<Brand> datas;
			try
			{
				datas = DataClient.getInstance().getBrands();
			}
			catch(Exception e)
			{
				// A failed load becomes null rather than an empty list, so handleResult can show
				// the failure message instead of the "no data" one.
				datas = null;
			}
			return datas;
		}
		
		@Override
		protected void onPostExecute(List<Brand> datas)
		{
			// 处理数据.
			activity.handleResult(datas);
		}					
	}
	
	/**
	 * 加载完数据.
	 */
	private void handleResult(List<Brand> result)
	{
		// A null result means the load failed and an empty result means there are no brands; each
		// gets its own message.
		if( result == null || result.size() == 0 )
		{
			// 无数据.
			listView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, result == null ? "读取数据失败，请稍后重试。" : "暂无数据."));
		}
		else
		{			
			letterPosMap = new HashMap<String, Integer>();
			itemList = new ArrayList<BrandItem>();
			HashMap<String, ArrayList<Brand>> map = new HashMap<String, ArrayList<Brand>>();
			for(Brand b : result)
			{
				// Uppercasing in place on the Brand objects makes "a" and "A" fall into the same
				// group.
				b.setLetter(b.getLetter().toUpperCase());
				if( !map.containsKey(b.getLetter()) )
				{
					map.put(b.getLetter(), new ArrayList<Brand>());
				}
				map.get(b.getLetter()).add(b);
			}
		
			List<Map.Entry<String, ArrayList<Brand>>> tmpList = new ArrayList<Map.Entry<String, ArrayList<Brand>>>(map.entrySet());         
			Collections.sort(tmpList, new Comparator<Map.Entry<String, ArrayList<Brand>>>() {         
			    @Override
			    public int compare(Map.Entry<String, ArrayList<Brand>> o1, Map.Entry<String, ArrayList<Brand>> o2)
			    {
			    	// Plain String order by UTF-16 code units, so "A" < "B" < "Z"; brands inside a
			    	// group keep the order the server returned them in.
			    	return o1.getKey().toString().compareTo(o2.getKey());
			    }         
			});
			// n is the itemList index of the next row. For example, group A with two brands and
			// group B with one give the rows [A, a1, a2, B, b1], so A maps to 0 and B maps to 3.
			int n = 0;
			for(int i=0; i<tmpList.size(); i++)
			{
				Map.Entry<String, ArrayList<Brand>> entry = tmpList.get(i);

				itemList.add(new BrandItem(entry.getKey()));								
				letterPosMap.put(entry.getKey(), n++);
				for(Brand b : entry.getValue())
				{
					itemList.add(new BrandItem(b));
					n++;
				}						
			}
			
			adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, itemList);
			listView.setAdapter(adapter);					
		}
		
		progressBox.dismiss();
	}
	
	/**
	 * 自定义adapter.
	 */
	private class CustomAdapter extends ArrayAdapter<BrandItem>
	{
		public CustomAdapter(Context context, int textViewResourceId,
				List<BrandItem> objects)
		{
			super(context, textViewResourceId, objects);		
		}	
		
		@Override
		public int getItemViewType(int position)
		{
			// The row type, 0 or 1, is used directly as the view type, which is why
			// getViewTypeCount returns 2.
			return itemList.get(position).type;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Header rows are disabled, so only brand rows react to clicks.
			return itemList.get(position).type == 1;
		}	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BrandItem item = getItem(position);			
			
			ItemHolder holder = null;
			
			// Because getItemViewType separates the two types, a recycled view always comes from
			// the same type, so its holder matches the current item.
			if( convertView == null )
			{
				// listview_brand_header为letter布局，listview_brand_checkable为可选复选框的布局.
				if( item.type == 0 )
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_header, null);					
					holder = new ItemHolder();
					holder.textView = (TextView)convertView.findViewById(R.id.textView);					
					convertView.setTag(holder);										
				}
				else if( item.type == 1 )
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_brand_checkable, null);					
					holder = new ItemHolder();
					holder.textView = (TextView)convertView.findViewById(R.id.textView);
					holder.imageView = (CacheableImageView)convertView.findViewById(R.id.imageView);
					holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
					convertView.setTag(holder);	
				}
			}
			
			holder = (ItemHolder)convertView.getTag();
			if( item.type == 0 )
			{
				holder.textView.setText(item.letter);
			}
			else if( item.type == 1 )
			{
				holder.imageView.setImageUrl(Global.getInstance().getBrandImageUrl(item.brand.getId(), 60));
				holder.textView.setText(item.brand.getName());
				// The checked state and the tag are set again on every bind, because a recycled
				// row still holds the previous brand's state; the listener reads the brand from
				// the tag, so it always acts on the brand currently shown.
				holder.checkBox.setChecked(selecteds.containsKey(item.brand.getId()));
				holder.checkBox.setTag(item.brand);
				// Each bind replaces the checkbox's previous listener.
				holder.checkBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						CheckBox checkBox = (CheckBox)v;
						Brand p = (Brand)v.getTag();
						if( checkBox.isChecked() )
						{
							selecteds.put(p.getId(), p);
						}
						else
						{
							selecteds.remove(p.getId());
						}
					}				
				});
			}						
			
			return convertView;			
		}
			
		private class ItemHolder
		{
			private TextView textView;
			private CacheableImageView imageView;
			private CheckBox checkBox;
		}
	}
	
    private class BrandItem
    {
    	private int type;	// 0--letter, 1--brand.
    	private String letter;
    	private Brand brand;
    	
    	public BrandItem(String letter)
    	{
    		type = 0;
    		this.letter = letter;
    	}
    	
    	public BrandItem(Brand brand)
    	{
    		type = 1;
    		this.brand = brand;
    	}
    }
}
