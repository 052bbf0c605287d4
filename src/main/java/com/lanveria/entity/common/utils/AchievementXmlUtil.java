/*
 * Downloads a medal XML document over HTTP, parses it with SAX and hands the result to Lua as
 * JSON. medalXmlToJson streams the response straight into a MedalXmlSax handler. The handler turns
 * each medal element into a Medal, and when the document ends it builds the JSON text from that
 * list and posts a getAchievementXml event to the Lua thread. Download and parse errors are only
 * printed, so in those cases Lua receives no event.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AchievementXmlUtil {
	/**
	 * 从服务器下载勋章xml，解析xml，组装json给Lua
	 * 
	 * @param strurl
	 */
	public static void medalXmlToJson(String strurl) {
		URL url;
		try {
			url = new URL(strurl);
			URLConnection urlConn = url.openConnection();
			// The 10000 ms timeout applies to establishing the connection.
			urlConn.setConnectTimeout(10000);
			// The cast works for http and https URLs; any other scheme throws ClassCastException,
			// which none of the catch blocks handle, so it reaches the caller.
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConn;
			httpURLConnection.setDoInput(true);
			InputStream lxmlInputStream = httpURLConnection.getInputStream();
			SAXParserFactory sf = SAXParserFactory.newInstance();

			try {
				SAXParser parser = sf.newSAXParser();
				// Parsing runs synchronously on the calling thread, and the handler callbacks
				// below fire during this call.
				parser.parse(lxmlInputStream, new MedalXmlSax());
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} finally {
				httpURLConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SAX handler that collects medals; one instance serves one parse.
	 */
	private static class MedalXmlSax extends DefaultHandler {
		private ArrayList<Medal> list;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// The list is created when the document starts, so startElement and endDocument work
			// on a fresh, non-null list.
			list = new ArrayList<Medal>();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			// ArrayList.toString joins the Medal JSON objects as [a, b], which is a valid JSON
			// array; with two medals the text is {"content":{"medals":{"medal":[{...}, {...}]}}},
			// and with none the array is [].
			final String json = "{" + "\"content\":{" + "\"medals\":{\"medal\":"
					+ list.toString() + "}}}";
			// The event is posted instead of called directly so the Lua engine is entered only on
			// its own thread; json is final so the Runnable can capture it.
			AppActivity.mActivity.runOnLuaThread(new Runnable() {

				@Override
				public void run() {
					HandMachine.getHandMachine().luaCallEvent(
							"getAchievementXml", json);
				}
			});
		}

		// 不加载外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Every external entity reference reads as empty content, so the parser never opens
			// the entity's systemId.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// qName is the element name as written in the XML, so a prefixed tag such as x:medal
			// does not match.
			if ("medal".equals(qName)) {
				Medal item = new Medal();
				// An absent attribute has index -1, and getValue then gives null. Text fields then
				// print as empty text, while Integer.valueOf throws for a null or non-numeric value.
				item.mdid = Integer.valueOf(attributes.getValue(attributes
						.getIndex("mdid")));
				item.mdsid = Integer.valueOf(attributes.getValue(attributes
						.getIndex("mdsid")));
				item.mdtype = Integer.valueOf(attributes.getValue(attributes
						.getIndex("mdtype")));
				item.mdcount = attributes.getValue(attributes
						.getIndex("mdcount"));
				item.mdlimit1 = attributes.getValue(attributes
						.getIndex("mdlimit1"));
				item.mdlevel = Integer.valueOf(attributes.getValue(attributes
						.getIndex("mdlevel")));
				item.mdname = attributes.getValue(attributes
						.getIndex("mdname"));
				item.mdquality = Integer.valueOf(attributes.getValue(attributes
						.getIndex("mdquality")));
				item.mddesc = attributes.getValue(attributes
						.getIndex("mddesc"));
				list.add(item);

			}
		}
	}

	/**
	 * One medal row, with numeric attributes held as int and free text held as String.
	 */
	private static class Medal {
		public int mdid;
		public int mdsid;
		public int mdtype;
		public String mdcount;
		public String mdlimit1;
		public int mdlevel;
		public String mdname;
		public int mdquality;
		public String mddesc;

		@Override
		public String toString() {
			// Number fields are written bare and text fields quoted and escaped, so Lua receives
			// ints and strings; a missing text is an empty string.
			return "{" + "\"mdid\":" + mdid + "," + "\"mdsid\":" + mdsid
					+ "," + "\"mdtype\":" + mdtype + "," + "\"mdcount\":"
					+ JSONObject.quote(mdcount) + "," + "\"mdlimit1\":" + JSONObject.quote(mdlimit1) + ","
					+ "\"mdlevel\":" + mdlevel + "," + "\"mdname\":"
					+ JSONObject.quote(mdname) + "," + "\"mdquality\":" + mdquality + ","
					+ "\"mddesc\":" + JSONObject.quote(mddesc) + "}";
		}
	}
}
