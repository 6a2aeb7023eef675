/*
 * Lets the user tick provinces and cities in an expandable list, with provinces as groups and
 * their cities as children, and returns the ticked entries in a "cities" extra with RESULT_OK.
 * onCreate reads the preselected cities and the allowWhole flag from the extras, wires the
 * buttons, shows a progress box and starts LoadDataTask. handleResult splits the loaded entries
 * into provinceList (level 1) and citiesMap (all other levels, keyed by province name), and the
 * adapter finds a group's children by that name. Checkboxes on both province and city rows toggle
 * entries in selecteds, which the OK button turns into the result array.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;

/**
 * 选择城市.
 */
public class ChooseCity2Activity extends Activity
{	
	/**
	 * Keyed by city id; SparseArray keeps its keys sorted, so valueAt walks the entries in
	 * ascending id order.
	 */
	private SparseArray<City> selecteds;
	
	private List<City> provinceList;
	/**
	 * Maps a province name to its cities; a province with no cities has no entry here.
	 */
	private Map<String, List<City>> citiesMap;
	private ExpandableListView listView;	
	private ProgressBox progressBox;
	private CustomAdapter adapter;
	/**
	 * Only the value 1 adds the nationwide entry; it stays 0 when no extras are passed.
	 */
	private int allowWhole;	// 允许全国选择.
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);	
		
		// 已选的.
		selecteds = new SparseArray<City>();
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null )
		{
			Object obj = bundle.get("cities");
			if( obj != null )
			{
				Object[] objs = (Object[])obj;
				for(Object o : objs)
				{
					City city = (City)o;
					selecteds.put(city.getId(), city);
				}
			}
			
			allowWhole = bundle.getInt("allowWhole", 0);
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
				if( selecteds == null || selecteds.size() <= 0 )
				{
					MessageBox.prompt(ChooseCity2Activity.this, "请选择至少一个城市。");
					return;
				}
				
				// 最终选择.
				Intent intent = new Intent();				
				// Values are copied by index, so the returned cities come out in ascending id
				// order.
				City[] newCities = new City[selecteds.size()];
				{
					List<City> list = new ArrayList<City>();
					for(int i=0; i < selecteds.size(); i++)
					{
						list.add(selecteds.valueAt(i));
					}
					list.toArray(newCities);
				}								
				intent.putExtra("cities", newCities);
				
				// 返回.
				setResult(Activity.RESULT_OK, intent);
				
				// finish.
				finish();				
			}			
		});		
		
		listView = (ExpandableListView)findViewById(R.id.listView);		
		listView.setGroupIndicator(null);
		
		progressBox = new ProgressBox(this);
		progressBox.show("读取数据...");		
			
		// 读取数据.
		LoadDataTask task = new LoadDataTask();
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
	private class LoadDataTask extends AsyncTask<Integer, Integer, List<City>>
	{		
		@Override
		protected List<City> doInBackground(Integer... arg0)
		{
			List<City> datas;
			try
			{
				datas = DataClient.getInstance().getCities();
			}
			catch(Exception e)
			{
				// A failed load becomes an empty list, so the user sees the same "no data" message
				// as for an empty result.
				datas = new ArrayList<City>();				
			}
			return datas;
		}
		
		@Override
		protected void onPostExecute(List<City> datas)
		{
			// 处理数据.
			handleResult(datas);
		}					
	}		
	
	/**
	 * 加载完数据.
	 */
	private void handleResult(List<City> result)
	{
		if( result == null || result.size() == 0 )
		{
			// 无数据.
			listView.setAdapter(new NoDataAdapter(this, android.R.layout.simple_list_item_1, "暂无数据."));
		}
		else
		{			
			provinceList = new ArrayList<City>();
			// The extra entry is built with level 1, so it shows as a province row at the top. Its
			// fixed id 1000 is what selecteds and the result hold when it is ticked, and it has
			// children only if citiesMap has a key equal to its province name.
			if( allowWhole == 1 )
			{
				City allCity = new City();
				allCity.setId(1000);
				allCity.setProvince("全国");
				allCity.setCity("");
				allCity.setLevel(1);
				provinceList.add(allCity);
			}
			
			// 省到市.
			citiesMap = new HashMap<String, List<City>>();
			for(City c : result)
			{
				// Provinces keep the order in which the server returned them, after the optional
				// nationwide entry.
				if( c.getLevel() == 1 )
				{
					// 省.
					provinceList.add(c);
				}
				else
				{
					// 市.
					if( !citiesMap.containsKey(c.getProvince()) )
					{
						citiesMap.put(c.getProvince(), new ArrayList<City>());
					}
					citiesMap.get(c.getProvince()).add(c);
				}				
			}					
			
			// adapter.
			adapter = new CustomAdapter(this);
			listView.setAdapter(adapter);
		}
		
		progressBox.dismiss();
	}
	
	/**
	 * 省为分组，市为子项.
	 */
	private class CustomAdapter extends BaseExpandableListAdapter
	{
		private Context context;
		
		public CustomAdapter(Context context)
		{
			this.context = context;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			String p = provinceList.get(groupPosition).getProvince();
			return citiesMap.get(p).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions, which matches hasStableIds returning false.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			String p = provinceList.get(groupPosition).getProvince();
			if( citiesMap.containsKey(p) )
			{
				List<City> list = citiesMap.get(p);
				if( list != null )
				{
					return list.size();
				}
			}
			
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{			
			String p = provinceList.get(groupPosition).getProvince();
			City city = citiesMap.get(p).get(childPosition);
			
			// Group and child rows both go through getView, which picks the layout from the city's
			// level, not from whether it is a group or a child.
			return getView(city, groupPosition, false);
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return provinceList.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return provinceList.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			City city = provinceList.get(groupPosition);
			return getView(city, groupPosition, isExpanded);
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
		
		public View getView(City city, int groupPosition, boolean isExpanded)
		{
			// convertView is not reused and every row is inflated fresh, so no state carries over
			// from another row.
			View convertView = null;
			
			CheckBox checkBox = null;
			
			if( city.getLevel() == 1 )
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_province_item, null);
				
				ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
				TextView textView = (TextView)convertView.findViewById(R.id.textView);
				checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
				
				// The arrow shows only for provinces that have cities; isExpanded picks the up or
				// down image.
				if( getChildrenCount(groupPosition) > 0 )
				{
					imageView.setVisibility(View.VISIBLE);
					imageView.setBackgroundResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
				}
				
				textView.setText(city.getProvince());
				
				convertView.setBackgroundColor(Color.rgb(240, 240, 240));
			}
			else
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_city_item, null);
				
				TextView textView = (TextView)convertView.findViewById(R.id.textView);
				checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
				View holderView = convertView.findViewById(R.id.holderView);
				
				textView.setText(city.getCity());
				
				holderView.setVisibility(View.VISIBLE);
				
				convertView.setBackgroundColor(Color.rgb(255, 255, 255));
			}

			// Ticking a province row selects only the province entry itself and leaves its cities
			// unchanged.
			checkBox.setChecked(selecteds.get(city.getId()) != null);
			checkBox.setTag(city);
			checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					CheckBox checkBox = (CheckBox)v;
					City c = (City)v.getTag();
					if( checkBox.isChecked() )
					{
						selecteds.put(c.getId(), c);
					}
					else
					{
						selecteds.remove(c.getId());
					}
				}				
			});
			
			return convertView;
		}
	}
}
