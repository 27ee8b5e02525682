package com.elnelor.ad;

import android.content.Context;

/**
 * Settings of one ad parsed from the AdFox response, plus once-only flags for its tracking pixels.
 * The flags are never reset, so each ad shown needs a new object.
 */
public class Ad {
	
	private Context mContext;
	
	// Ссылка из атрибута link корневого тега (страница рекламодателя)
	private String clickLink;
	
	// Ссылка на видео файл из тега <Video>
	private String videoLink;
	
	// Тип медиа контента из тега <Video>
	private String videoType;
	
	// "Пиксель" с адресом, выбраный из тега <Pixel> (нужен для статистки)
	private String pixelPath;
	
	// "Пиксель" при начале проигрывания видео
	// выбран из тега <EventStart>
	private String eventStartLink;
	
	// "Пиксель" при окончании проигрывания видео
	// выбран из тега <EventEnd>
	private String eventEndLink;
	
	// "Пиксель" после MID_POINT_EVENT_TIME_OUT секунд проигрывания видео
	// выбран из тега <EventMidpoint>
	private String eventMidpointLink;
	
	// Время через которое, можно пропустить рекламу (вернутся в основное видео)
	// выбран из тега <CloseTime>
	private int closeTime = 5;
	
	// Текущая позиция проигрывания промо-ролика (в миллисекундах)
	private int currentPlayerPosition = 0;
	
	// Флаги, позволяющие понять были ли посланы запросы на 
	// "пиксели" последовательно начиная с момента начала промо-ролика до его конца.
	// Имеет смыл только для обрабатываемого объекта. 
	private boolean startEventIsRequested = false;
	private boolean midpointEventIsRequested = false;
	private boolean endEventIsRequested = false;
	
	
	/*
	 * Геттер и Сеттеры
	 * 
	 */

	public String getClickLink() {
		return clickLink;
	}

	public void setClickLink(String clickLink) {
		this.clickLink = clickLink;
	}
	
	public String getVideoLink() {
		return videoLink;
	}

	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public String getPixelPath() {
		return pixelPath;
	}

	public void setPixelPath(String pixelPath) {
		this.pixelPath = pixelPath;
	}

	public void setEventStartLink(String eventStartLink) {
		this.eventStartLink = eventStartLink;
	}

	public void setEventEndLink(String eventEndLink) {
		this.eventEndLink = eventEndLink;
	}

	public void setEventMidpointLink(String eventMidpointLink) {
		this.eventMidpointLink = eventMidpointLink;
	}
	
	public int getCloseTime() {
		return closeTime;
	}

	/**
	 * Null or non-numeric text falls back to the 5-second default.
	 */
	public void setCloseTime(String closeTime) {
		try {
			this.closeTime = Integer.parseInt(closeTime);
		} catch (NumberFormatException e) {
			this.closeTime = 5;
		}
		
	}
	
	public int getCurrentPlayerPosition() {
		return currentPlayerPosition;
	}

	/**
	 * В функции проверяется, следует ли выслать запросы к "пикселям": EventStart и EventMidpoint.
	 * 
	 * @param currentPlayerPosition - текущая позиция проигрывания в миллисекундах
	 */
	public void setCurrentPlayerPosition(int currentPlayerPosition) {
		this.currentPlayerPosition = currentPlayerPosition;
		// Any positive position fires the start pixels. The midpoint fires at 5000 ms or later,
		// since 4999 / 1000 is 4.
		if (this.currentPlayerPosition > 0)
			this.attemptRequestStartEvent();
		if (this.currentPlayerPosition/1000 >= AdManager.MID_POINT_EVENT_TIME_OUT)
			this.attemptRequestMidpointEvent();
	}
	
	

	/**
	 * Функция определяет должен ли запрос на "пиксель" EventStart быть отправлен.
	 */
	public void attemptRequestStartEvent() {
		// Sends the start event together with the general pixel. The flag is set even when a link
		// is empty, so nothing is retried.
		if (!startEventIsRequested) {
			AdManager.sendAdFoxQuery(eventStartLink, mContext);
			AdManager.sendAdFoxQuery(pixelPath, mContext);
			startEventIsRequested = true;
		}	
	}
	
	/**
	 * Функция определяет должен ли запрос на "пиксель" EventMidpoint быть отправлен.
	 */
	public void attemptRequestMidpointEvent() {
		// Fires at most once per Ad, however many positions past the midpoint are reported.
		if (!midpointEventIsRequested) {
			AdManager.sendAdFoxQuery(eventMidpointLink, mContext);
			midpointEventIsRequested = true;
		}	
	}
	
	/**
	 * Функция определяет должен ли запрос на "пиксель" EventEnd быть отправлен.
	 */	
	public void attemptRequestEndEvent() {
		if (!endEventIsRequested) {
			AdManager.sendAdFoxQuery(eventEndLink, mContext);
			endEventIsRequested = true;
		}
	}
	
	
	public void setContext(Context context) {
		this.mContext = context;
	}
}
