/*
 * Reads an XML stream with a pull parser into a list that holds one map per item element, with the
 * text of its id, name and des children under those keys. Other tags are ignored, and a document
 * with no items gives an empty list.
 */
package com.zenromex.tool.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParser {
	public static List<Map<String,Object>> parse(InputStream xml) throws Exception
	{
		List<Map<String,Object>> list = null;
		Map<String,Object> map = null;
		//得到pull解析器
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		//设置parser的输入流和编码
		parser.setInput(xml, "UTF-8");
		//返回解析到的事件类型
		int event = parser.getEventType();
		while(event!=XmlPullParser.END_DOCUMENT)
		{
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<Map<String,Object>>();
				break;
			case XmlPullParser.START_TAG:
				if(parser.getName().equals("item"))
				{
					map = new HashMap<String, Object>();
				}else if(parser.getName().equals("id")){
					// Steps onto the child's text. For an empty element such as <id/>, the next
					// event is its end tag, so an empty string is stored. Example: <id> 7 </id>
					// stores "7".
					parser.next();
					map.put("id", parser.getEventType() == XmlPullParser.TEXT ? parser.getText().trim() : "");
				}else if(parser.getName().equals("name")){
					parser.next();
					map.put("name", parser.getEventType() == XmlPullParser.TEXT ? parser.getText().trim() : "");
				}else if(parser.getName().equals("des")){
					parser.next();
					map.put("des", parser.getEventType() == XmlPullParser.TEXT ? parser.getText().trim() : "");
				}
				break;
			case XmlPullParser.END_TAG:
				if(parser.getName().equals("item"))
				{
					list.add(map);
					map = null;
				}
				break;
			default:
				break;
			}
			// After a child's text was consumed above, this moves to that child's end tag, which
			// is ignored unless it is item.
			event = parser.next();
		}
		
		return list;
		
	}
}
