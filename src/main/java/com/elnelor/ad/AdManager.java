package com.elnelor.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elnelor.JSONParser;
import com.elnelor.Movie;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Chooses the ad URL for the current ad type, fetches the AdFox XML and parses it into an Ad. Also
 * tracks which mid-roll points were watched.
 */
public class AdManager {
	
	private static final String NOT_ORTHODOX_AD = "Swfmovie"; // Такая реклама не обрабатывается
	
	/**
	 * Given in seconds; Ad compares it with the player position divided by 1000.
	 */
	public static final int MID_POINT_EVENT_TIME_OUT = 5;
	public static final int MID_ROLL_PRELOAD_TIME = 2;
	private static final int CONNECTION_TIMEOUT = 3000;
	
	// возможные типы рекламы 
	public static enum AdTypes {PRE_ROLL, POST_ROLL, PAUSE_ROLL, MID_ROLL};
	
	// Настройки рекламы
	private Ad adSettings;
	
	// Текущий тип рекламы
	private AdTypes mCurrentAdType = AdTypes.PRE_ROLL;
	
	// Показанные индексы mid-roll (чтобы не показывать одни и теже)
	private int numLastShownMidRollPoint = -1;
	private int currentMidRollPoint = -1;
	private int watchedMidRollsCount = 0;

	private Context mContext;
	
	// список ссылок на рекламу
    private String linkPreRoll;
    private String linkPauseRoll;
    private String linkPostRoll;
    private String linkMidRoll;
    
    private ArrayList<Boolean> watchedMidRollPoints;
	

	public AdManager(Activity context, Movie movieInfo) {
		this.mContext = context;
		
		watchedMidRollPoints = new ArrayList<Boolean>();
		// One flag per mid-roll point, all unwatched. Without points the list stays empty, and any
		// index passed to setWatchedMidRoll or isWatchedMidRoll throws.
		if (movieInfo.points != null) {
			int points_count = movieInfo.points.size();
			for (int i = 0; i < points_count; i++)
				watchedMidRollPoints.add(false);
		}
		
		linkPreRoll = movieInfo.linkPreRoll; 
		linkPauseRoll = movieInfo.linkPauseRoll;
		linkPostRoll = movieInfo.linkPostRoll; 
		linkMidRoll = movieInfo.linkMidRoll; 
	}
	
	/*
	 * Геттер и Сеттер
	 * 
	 */
	public Ad getAd() {
		return adSettings;
	}
	
	public AdTypes getCurrentAdType() {
		return mCurrentAdType;
	}
	
	public void setCurrentAdType(AdTypes current_ad_type) {
		this.mCurrentAdType = current_ad_type;
		// getAd returns null after a type change until loadAd succeeds again.
		adSettings = null;
	}
	
	public int getNumLastShownMidRollPoint() {
		return numLastShownMidRollPoint;
	}
	
	public void setNumLastShownMidRollPoint(int number) {
		numLastShownMidRollPoint = number;
	}

	public void resetNumLastShownMidRollPoint() {
		numLastShownMidRollPoint = -1;		
	}
	
	public void setWatchedMidRoll(int number) {
		watchedMidRollPoints.set(number, true);
		// Counts every call, so marking the same point twice raises the count twice.
		watchedMidRollsCount++;
	}
	
	public boolean isWatchedMidRoll(int number) {
		return watchedMidRollPoints.get(number);
	}
	
	public int getWatchedMidRollsCount() {
		return watchedMidRollsCount;
	}

	public void setCurrentMidRollPoint(int number) {
		currentMidRollPoint = number;
		
	}
	
	public int getCurrentMidRollPoint() {
		return currentMidRollPoint;
	}
	/**
	 * Загружает ссылку в соответствии с типом рекламы
	 * 
	 * @return - true, если реклама получена
	 */
	public boolean loadAd() {
		String url = "";
		switch (mCurrentAdType) {
			case PRE_ROLL: url = linkPreRoll; break;
			case POST_ROLL: url = linkPostRoll; break;
			case PAUSE_ROLL: url = linkPauseRoll; break;
			case MID_ROLL: url = linkMidRoll; break;
			default: return false;	
		}
		
		if (!TextUtils.isEmpty(url)) {
			String xml_string = JSONParser.getAdFoxXml(url, 1500);
			
			// A response containing "nobanner" means there is no ad, and so does markup that
			// parseXml skips or fails to parse.
			if (!TextUtils.isEmpty(xml_string) && !xml_string.contains("nobanner")) {
				
				adSettings = new Ad();
				
				adSettings.setContext(mContext);
				
				return parseXml(validateXml(xml_string), adSettings)
						&& adSettings.getVideoLink() != null;
			}
		}
		
		return false;
		
	}
	
	public String validateXml(String xml_string) {
		// Escapes the raw ampersands in URLs so they don't break parsing. Existing entities such as
		// "&amp;" stay as they are.
		return xml_string.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
	}
	/*
	 * Парсим полученный Ад Фокс Xml ответ
	 * 
	 * */
	public boolean parseXml(String xml, Ad ad) {
		// Any mention of this type anywhere in the text rejects the whole response before parsing.
		if (xml.contains(NOT_ORTHODOX_AD)) 
			return false;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// запрещаем DOCTYPE и внешние сущности, если парсер это поддерживает
		try {
			// Not every parser knows this feature, so its absence is ignored and parsing goes on.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// настройка не поддерживается парсером
		}
		dbf.setExpandEntityReferences(false);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			Document doc = db.parse(is); 
			Element root_element = doc.getDocumentElement(); 
			
			NodeList clickList = root_element.getChildNodes();
			
			ad.setClickLink(root_element.getAttribute("link"));
			
			// Only direct children of the root and of Video are scanned; a repeated tag overwrites
			// the earlier value.
			for (int i = 0; i < clickList.getLength(); i++) {
				Node child = clickList.item(i);
				if (child.getNodeName().equals("Video")) {
					// Attributes are taken by position, not by name. Video needs at least two and
					// each event tag at least one; otherwise item() returns null and the
					// NullPointerException is not caught below.
					ad.setVideoLink(child.getAttributes().item(0).getNodeValue());
					ad.setVideoType(child.getAttributes().item(1).getNodeValue());
					NodeList videoList = child.getChildNodes();
					
					/* 
					 * Проходимся по всем дочерним тегам тега Video
					 * 
					 */					
					for (int k = 0; k < videoList.getLength(); k++) {
						Node videoNode = videoList.item(k);
						
						if (videoNode.getNodeName().equals("Pixel")) {
							ad.setPixelPath(videoNode.getAttributes().item(0).getNodeValue());
						}
							
						if (videoNode.getNodeName().equals("EventStart")) {
							ad.setEventStartLink(videoNode.getAttributes().item(0).getNodeValue());
						}
						
						if (videoNode.getNodeName().equals("EventEnd")) {
							ad.setEventEndLink(videoNode.getAttributes().item(0).getNodeValue());
						}
						
						if (videoNode.getNodeName().equals("EventMidpoint")) {
							ad.setEventMidpointLink(videoNode.getAttributes().item(0).getNodeValue());
						}

						if (videoNode.getNodeName().equals("CloseTime")) {
							ad.setCloseTime(videoNode.getAttributes().item(0).getNodeValue());
						}
					}
				}
			} 
			return true;
		}  catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
			return false;
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Класс для отправки запросов AdFox на "пиксели"
	 * 
	 */
	private static class SendAdFoxQuery extends AsyncTask<String, Void, Void> {
		
		/**
		 * Вызывается до запуска асинхронной задачи
		 */
		@Override
		protected void onPreExecute() {
			 	
		}
		
		/**
		 * Вызывается после завершения асинхронной задачи, и получения данных
		 */		
		@Override
		protected void onPostExecute(Void result) {	
		}
		
		/**
		 * Отправляем запрос на "пиксель"
		 */
		@Override
		protected Void doInBackground(String... urls) {
			try {
				// Fire-and-forget GET: the response is ignored and failures are only printed.
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(urls[0]);
				try {
					httpclient.execute(request);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Асинхронно выполняет GET запрос на "пиксель"
	 * 
	 * @param query - строка запроса на "пиксель"
	 * @param context	- context приложения
	 */
	public static void sendAdFoxQuery(String query,	Context context) {
		// Null or empty links are skipped; the context is not used.
		if (!TextUtils.isEmpty(query)) {
			new SendAdFoxQuery().execute(query);
		}
	}
}
