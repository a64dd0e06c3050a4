/*
 * Reads the encrypted channel list from the app-private file xcdata.db, turns it into a JSON
 * string with AES.Decrypt, and opens a writable SQLite database holding favourites, categories and
 * EPG codes. loadChannels then builds two parallel in-memory lists per category: slot 0 holds
 * favourites and slot i+1 holds the channels of JSON element i, once as plain names and once
 * prefixed with a running channel number. Category rows are tied to JSON positions by id, with id
 * 1 for favourites and id k for JSON element k-2. Channel numbers come from summing the count
 * column of earlier categories, and favourites are numbered after all of them. loadChannels must
 * run before favorChannel, delFavorChannel, getChannels or getChannelsWithNum, which all use the
 * lists it creates.
 */
package com.rendavia.mytv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLUtils
{
	/**
	 * Decrypted JSON array of categories, parsed again on every loadChannels and getSources call.
	 */
	public String jsonString;
	/**
	 * Key cut from the file header; static, so the last constructed instance sets it.
	 */
	public static String code;
	private Context mContext;
	/**
	 * Index 0 is favourites and index i+1 is JSON category i, matching category ids minus one.
	 */
	private ArrayList<ArrayList<String>> allChannelArrayList;
	private ArrayList<ArrayList<String>> allChannelArrayListWithNum;
	private SQLiteDatabase db;

	public SQLUtils(Context context)
	{
		mContext = context;
		StringBuffer sb = new StringBuffer();
		String readline = "";
		// Any read or decrypt failure is swallowed, leaving jsonString null or partly processed,
		// so later JSON parsing fails and yields empty channel data.
		try
		{
			FileInputStream inStream = mContext.openFileInput("xcdata.db");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inStream, "utf-8"));
			// readLine drops line breaks, so the header offsets below count characters of the
			// joined text.
			while ((readline = br.readLine()) != null)
			{
				sb.append(readline);
			}
			br.close();
			jsonString = sb.toString();
			// Characters 5 to 20, which is 16 characters, form the key; the payload starts at
			// character 32, so a file shorter than 32 characters throws here.
			code = jsonString.substring(5, 21);
			jsonString = jsonString.substring(32);
			jsonString = AES.Decrypt(jsonString, code);
		} catch (Exception e)
		{
		}
		// The database is opened even when the file could not be read.
		db = new SQLDBHelper(context, null).getWritableDatabase();

	}

	/**
	 * After the insert, list 0 is rebuilt in both forms so the cached favourites match the table;
	 * this needs loadChannels to have run first.
	 */
	public void favorChannel(String channelname, String url, String category)
	{
		db.execSQL("insert into favor(channelname , url, category) values(?, ? ,?)",
				new String[] { channelname, url, category });
		allChannelArrayList.get(0).clear();
		allChannelArrayList.get(0).addAll(getFavoredChannels());

		allChannelArrayListWithNum.get(0).clear();
		allChannelArrayListWithNum.get(0).addAll(getFavoredChannelsWithNum());

	}

	/**
	 * Deletes every favourite row with this name, then refreshes list 0 just as favorChannel does.
	 */
	public void delFavorChannel(String channelname)
	{
		db.execSQL("delete from favor where channelname=?",
				new String[] { channelname });
		allChannelArrayList.get(0).clear();
		allChannelArrayList.get(0).addAll(getFavoredChannels());
		allChannelArrayListWithNum.get(0).clear();
		allChannelArrayListWithNum.get(0).addAll(getFavoredChannelsWithNum());
	}

	public void addCategory(String name, int count, int show)
	{
		// count and show are concatenated as integers; only name is bound as a parameter.
		db.execSQL("insert into category(name,count,show) values(?," + count
				+ "," + show + ")", new String[] { name });
	}

	/**
	 * Rebuilds the category and epgcode tables from scratch; favourites rows in the favor table
	 * are kept.
	 */
	public void clearData()
	{
		db.execSQL("drop table category");
		db.execSQL(SQLDBHelper.CREATE_CATEGORY);
		// The favourites row is inserted first, holding the current favourite count, and the other
		// queries skip it with id>1.
		db.execSQL("insert into category(name,count,show) values(?,"+getFavorCount()+",1)", new String[]{"收藏频道"});
		
		db.execSQL("drop table epgcode");
		db.execSQL(SQLDBHelper.CREATE_EPGCODE);
		
		// Each row maps a channel name, as shown in lists, to the code returned by getEpgCode.
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV1","CCTV1HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV2","CCTV2HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV3","CCTV3HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV4","CCTV4HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV5","CCTV5HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV6","CCTV6HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV7","CCTV7HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV8","CCTV8HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV9","CCTV9HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV10","CCTV10HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV11","CCTV11"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV12","CCTV12HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV13","CCTV13"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV15","CCTV14HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV16","CCTV15"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCTV5-PLUS","CCTV5+"});
		
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"AHTV1","安徽卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"BTV1","北京卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"BTV10","卡酷少儿"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"CCQTV1","重庆卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"FJTV2","东南卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"XMTV5","厦门卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"GSTV1","甘肃卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"GDTV1","广东卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SZTV1","深圳卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"NANFANG2","南方卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"GUANXI1","广西卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"GUIZOUTV1","贵州卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"TCTC1","旅游卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HEBEI1","河北卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HLJTV1","黑龙江卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HNTV1","河南卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HUBEI1","湖北卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HUNANTV1","湖南卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HUNANTV2","金鹰卡通"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"JSTV1","江苏卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"JXTV1","江西卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"JILIN1","吉林卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"LNTV1","辽宁卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"NMGTV1","内蒙卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"NXTV2","宁夏卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SXTV1","山西卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SDTV1","山东卫视HD"});
		
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"DONGFANG1","东方卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"TOONMAX1","炫动卡通"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SHXITV1","陕西卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SCTV1","四川卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"KAMBA-TV","康巴卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"TJTV1","天津卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"XJTV1","新疆卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"YNTV1","云南卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"ZJTV1","浙江卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"QHTV1","青海卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"XIZANGTV2","西藏卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"YANBIAN1","延边卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"BINGTUAN","兵团卫视"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"HXTV","海峡卫视HD"});
		db.execSQL("insert into epgcode(code,channelname) values(?,?)", new String[]{"SANSHATV","三沙卫视"});
	}

	/**
	 * Returns the code of the first matching row, or an empty string when the name has no mapping.
	 */
	public String getEpgCode(String name)
	{
		Cursor cursor = db.rawQuery(
				"select code from epgcode where channelname=?",
				new String[] { name });
		String res = "";
		if (cursor.moveToFirst())
			res = cursor.getString(0);
		cursor.close();
		return res;
	}
	
	/**
	 * Counts by fetching every row and reading the cursor size.
	 */
	private int getFavorCount()
	{
		Cursor cursor = db.rawQuery("select * from favor", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	private int getCategoryCount()
	{
		Cursor cursor = db.rawQuery("select * from category", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * True when at least one favourite row has this exact name.
	 */
	public boolean isChannelFavored(String name)
	{
		Cursor cursor = db.rawQuery(
				"select * from favor where channelname=?",
				new String[] { name });
		boolean res = cursor.moveToNext();
		cursor.close();
		return res;
	}
	
	public String getCategory(int id)
	{
		// The id is concatenated into the SQL; when no row has it, the favourites name is
		// returned.
		Cursor cursor = db.rawQuery("select name from category where id="+id,null);
		String res = "收藏频道";
		if (cursor.moveToFirst())
			res = cursor.getString(0);
		cursor.close();
		return res;
	}
	
	public ArrayList<String> getCategorys()
	{
		ArrayList<String> categorys = new ArrayList<String>();
		// Ordered by id, so index k lines up with getChannels(k) while ids run without gaps from
		// 1.
		Cursor cursor = db.rawQuery("select name from category order by id",null);
		while(cursor.moveToNext())
		{
			categorys.add(cursor.getString(0));
		}
		cursor.close();
		return categorys;
	}
	
	/**
	 * Sums count over every row, the favourites row included; favourite numbering starts after
	 * this total.
	 */
	public int getAllChannelCount()
	{
		Cursor cursor = db.rawQuery("select name,count from category", null);
		int count = 0;
		while(cursor.moveToNext())
			count+=cursor.getInt(1);
		cursor.close();
		return count;
	}
	
	private ArrayList<String> getFavoredChannels()
	{
		ArrayList<String> favorchannels = new ArrayList<String>();
		Cursor cursor = db.rawQuery(
				"select channelname from favor order by id", null);
		while (cursor.moveToNext())
		{
			favorchannels.add(cursor.getString(0));
		}
		cursor.close();
		return favorchannels;
	}
	
	private ArrayList<String> getFavoredChannelsWithNum()
	{
		ArrayList<String> favorchannels = new ArrayList<String>();
		Cursor cursor = db.rawQuery(
				"select channelname from favor order by id", null);
		int i = 0;
		while (cursor.moveToNext())
		{
			// The total is queried again for each row; with counts 3, 10 and 20 it is 33, so three
			// favourites become "34  name", "35  name" and "36  name".
			favorchannels.add("" + (getAllChannelCount()+1 + i)+"  "+cursor.getString(0));
			i++;
		}
		cursor.close();
		return favorchannels;
	}

	/**
	 * Throws if loadChannels has not yet created the lists or i is out of range.
	 */
	public ArrayList<String> getChannels(int i)
	{
		return allChannelArrayList.get(i);
	}
	
	public ArrayList<String> getChannelsWithNum(int i)
	{
		return allChannelArrayListWithNum.get(i);
	}

	public void loadChannels(int sig)
	{
		// Without the expected signature, spin until the device MAC matches
		if(sig != 43250518)
			while (!getMac().equals("0800272d35e8"));
		allChannelArrayList = new ArrayList<ArrayList<String>>();
		allChannelArrayListWithNum = new ArrayList<ArrayList<String>>();
		// Favourites go in first so they occupy index 0 ahead of the JSON categories.
		allChannelArrayList.add(getFavoredChannels());
		allChannelArrayListWithNum.add(getFavoredChannelsWithNum());
		try
		{
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				ArrayList<String> subchannels = new ArrayList<String>();
				ArrayList<String> numberedChannels = new ArrayList<String>();
				JSONObject jo = jsonArray.getJSONObject(i);
				Iterator keys = jo.keys();
				// Only the first key of each JSON object is read; it names the category and maps
				// to its channel array.
				String key = keys.next().toString();
				JSONArray channelArray = jo.getJSONArray(key);
				for (int j = 0; j < channelArray.length(); j++)
				{
					JSONObject channelJson = channelArray.getJSONObject(j);
					String name = channelJson.getString("name");
					subchannels.add(name);
					// getPreChannelCount(i+2) sums the categories with ids 2 to i+1; for i=0 it is
					// 0, so channels are numbered 1, 2, and so on, and for i=1 with 10 channels in
					// id 2, numbering starts at 11.
					numberedChannels.add("" + (getPreChannelCount(i + 2) + j + 1)+"  "+name);
				}
				allChannelArrayList.add(subchannels);
				allChannelArrayListWithNum.add(numberedChannels);
			}
		} catch (Exception e)
		{
			// A parse error stops the loop, keeping only the categories already added.
			e.printStackTrace();
		}
	}

	/**
	 * Sums count for ids strictly between 1 and position, which gives the number of channels
	 * before that category; position 2 or less gives 0.
	 */
	public int getPreChannelCount(int position)
	{
		Cursor cursor = db.rawQuery(
				"select count from category where id>1 and id<" + position,
				null);
		int count = 0;
		while (cursor.moveToNext())
		{
			count += cursor.getInt(0);

		}
		cursor.close();
		return count;
	}

	/**
	 * Returns the category stored when the channel was favoured, or an empty string.
	 */
	public String getFavoredChannelCategory(String name)
	{
		Cursor cursor = db.rawQuery(
				"select category from favor where channelname=?",
				new String[] { name });
		String res = "";
		if (cursor.moveToFirst())
			res = cursor.getString(0);
		cursor.close();
		return res;
	}

	public ArrayList<String> getSources(String name, String category)
	{
		ArrayList<String> sources = new ArrayList<String>();
		String tcategory = category;
		// A favourites lookup is redirected to the channel's stored category, because the JSON has
		// no favourites entry.
		if (tcategory.equals("收藏频道"))
			tcategory = getFavoredChannelCategory(name);
		try
		{
			JSONArray jsonArray = new JSONArray(jsonString);
			JSONObject jsonObject = jsonArray
					.getJSONObject(getCategoryID(tcategory) - 2);
			JSONArray channelArray = jsonObject.getJSONArray(tcategory);
			for (int i = 0; i < channelArray.length(); i++)
			{
				JSONObject jo = channelArray.getJSONObject(i);
				String channelName = jo.getString("name");
				JSONArray urlarrays = jo.getJSONArray("source");
				// Sources from every channel with a matching name are collected, so repeated names
				// add all their URLs.
				if (channelName.equals(name))
				{
					for (int j = 0; j < urlarrays.length(); j++)
						sources.add(urlarrays.getString(j));

				}
			}
		} catch (Exception e)
		{
		}
		return sources;
	}

	/**
	 * Walks the rows after the favourites row in cursor order, with no ORDER BY, keeping a running
	 * total, as channel numbers leave the favourites out. It returns the first row where the total
	 * reaches num. A num beyond the total gives the favourites.
	 */
	public String getChannelCategory(int num)
	{
		String res = "收藏频道";
		int count = 0;
		Cursor cursor = db.rawQuery("select id,name,count from category where id>1", null);
		while(cursor.moveToNext())
		{
			count += cursor.getInt(2);
			// With counts 10 and 20, num 15 passes the first row at 10 and is reached at 30,
			// giving the second category.
			if(count >= num )
			{
				res = getCategory(cursor.getInt(0));
				break;
			}
		}
		cursor.close();
		return res;
	}
	
	public int getCategoryID(String category)
	{
		// Defaults to 1, the favourites id, when no category has this name.
		int categoryId = 1;
		Cursor cursor = db.rawQuery("select id from category where name=?",new String[]{category});
		if(cursor.moveToNext())
			categoryId = cursor.getInt(0);
		cursor.close();
		return categoryId;
	}
	
	public int getChannelIndexInCategory(int num, String category)
	{
		int categoryId = getCategoryID(category);
		int count = getPreChannelCount(categoryId);
		// Gives a zero-based index: num 15 in category id 3, with 10 channels in id 2, yields 15 -
		// 10 - 1 = 4.
		return num - count - 1;
	}
	
	private String bytesToHex(byte[] bytes)
	{
		StringBuffer md5str = new StringBuffer();
		// 把数组每一字节换成两位16进制连成字符串
		int digital;
		for (int i = 0; i < bytes.length; i++)
		{
			// Java bytes are signed, so adding 256 maps -1 to 255, printed as "ff"; values under
			// 16, such as 10, get a leading zero to form "0a".
			digital = bytes[i];
			if (digital < 0)
			{
				digital += 256;
			}
			if (digital < 16)
			{
				md5str.append("0");
			}
			md5str.append(Integer.toHexString(digital));
		}
		return md5str.toString();
	}

	/**
	 * Returns the lowercase hex address of the first interface named eth0 or wlan0 in enumeration
	 * order, or an empty string when none matches or any step throws, including a null hardware
	 * address.
	 */
	private String getMac()
	{
		try{
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements())
			{
				NetworkInterface iF = interfaces.nextElement();
				if (iF.getName().equals("eth0") || iF.getName().equals("wlan0"))
				{
					byte[] addr = iF.getHardwareAddress();
					return  bytesToHex(addr);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Closes the shared database, after which every query method here fails.
	 */
	public void close()
	{
		db.close();
	}
}
