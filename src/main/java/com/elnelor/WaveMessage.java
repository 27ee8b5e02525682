/*
 * Holds one chat message (sender name, text, picture URL and send time) and turns the send time
 * into a Russian "how long ago" phrase. The constructor stores the fields through private setters,
 * and the message setter strips the sender's "name:" tag from the text. getElapsedTime builds a
 * Calendar from the stored time and steps down from years to minutes until the difference is at
 * least one unit. It then hands the count to getInterval, which picks the matching plural form.
 */
package com.elnelor;

import java.math.BigInteger;
import java.util.Calendar;

public class WaveMessage {
	
	/**
	 * Unit codes passed to getInterval to choose the noun; any other value falls through to the
	 * default phrase.
	 */
	private static final int MONTH = 0;
	private static final int DAY = 1;
	private static final int HOUR = 2;
	private static final int MINUTE = 3;
	private String userName;
	private String userMessage;
	private String userPicUrl;
	private String dateSendMsg;
	
	public WaveMessage(String userName, String userMessage, String userPicUrl, String dateSendMsg) {
		// The name must be set before the message, because setUserMessage reads userName to strip
		// the tag.
		setUserName(userName);
		setUserMessage(userMessage);
		setUserPicUrl(userPicUrl);
		setDateSendMsg(dateSendMsg);
	}

	private void setUserName(String user_name) {
		this.userName = user_name;
	}
	
	public String getUserName() {
		return userName;
	}

	private void setUserMessage(String userMessage) {
		// replace removes every occurrence of "name:", not just a leading one; e.g. name "ann" and
		// "ann: hi" give " hi" with the space kept. A non-null name requires a non-null message.
		this.userMessage = (userName != null && userMessage.contains(userName + ":")) ? userMessage.replace(userName + ":", "") : userMessage;
		
	}
	
	public String getUserMessage() {		
		return userMessage;
	}
	
	private void setUserPicUrl(String userPicUrl) {
		this.userPicUrl = userPicUrl;
	}
	
	public String getUserPicUrl() {
		return userPicUrl;
	}
	
	private void setDateSendMsg(String dateSendMsg) {
		this.dateSendMsg = dateSendMsg;
	}
	
	public String getDateSendMsg() {
		return dateSendMsg;
	}
	
	public String getElapsedTime() {
		String answ = "";
		// получаем текущую дату
		Calendar curDate = Calendar.getInstance();
		// Expects text like "2020-05-17T15:42..." with a "T" between date and time; without it the
		// index 1 below is out of range.
		String dateNecessary = dateSendMsg.split("T")[0];
		String[] tmp = dateNecessary.split("-");
		String timeNecessary = dateSendMsg.split("T")[1];
		String[] tmpTime = timeNecessary.split(":");
		// получаем дату отправки сообщения
		Calendar postDate = Calendar.getInstance();
		postDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tmp[2]));
		// месяцы у класса Calendar нумеруются с нуля
		postDate.set(Calendar.MONTH, Integer.parseInt(tmp[1]) - 1);
		postDate.set(Calendar.YEAR, Integer.parseInt(tmp[0]));
		// время получаем
		if (Integer.parseInt(tmpTime[0]) > 12) {
			postDate.set(Calendar.AM_PM, Calendar.PM);
			postDate.set(Calendar.HOUR, Integer.parseInt(tmpTime[0]) - 12);
		}
		else {
			postDate.set(Calendar.AM_PM, Calendar.AM);
			postDate.set(Calendar.HOUR, Integer.parseInt(tmpTime[0]));
		}
		postDate.set(Calendar.MINUTE, Integer.parseInt(tmpTime[1]));
		// считаем, что секунды после полученного нами времени уже прошли (в надежде на то, что ошибки не будет большой)
		postDate.set(Calendar.SECOND, 30);
		// получаем разницу
		long timeDiff = curDate.getTimeInMillis() - postDate.getTimeInMillis();
		// Every unit test below divides with truncation toward zero, so a negative difference (a
		// time in the future) never passes a "> 0" check and ends in "только что".
		BigInteger tmpTimeDiff = new BigInteger(Long.toString(timeDiff));
		BigInteger millisec = new BigInteger("31558464000"); //  один год в миллисекундах
		if ((tmpTimeDiff.divide(millisec)).longValue() > 0) {
			answ = ((tmpTimeDiff.divide(millisec)).longValue() == 1) ? 
					"около года назад" : 
						"больше года назад. Если вы это видите, то скорее всего случилось что-то страшное";
		}
		else {
			// Thirty days (30 × 86400000 ms), so a month count tops out around 12 before the year
			// branch takes over.
			millisec = new BigInteger("2592000000"); //  один месяц в миллисекундах
			if ((tmpTimeDiff.divide(millisec)).longValue() > 0) {
				long tmpAnsw = (tmpTimeDiff.divide(millisec)).longValue();
				answ = getInterval(MONTH, tmpAnsw);
			}
			else {
				millisec = new BigInteger("86400000"); //  один день в миллисекундах
				if ((tmpTimeDiff.divide(millisec)).longValue() > 0) {
					long tmpAnsw = (tmpTimeDiff.divide(millisec)).longValue();
					answ = getInterval(DAY, tmpAnsw);
				}
				else {
					millisec = new BigInteger("3600000"); //  один час в миллисекундах
					if ((tmpTimeDiff.divide(millisec)).longValue() > 0) {
						// Example: 90 minutes is 5400000 ms, which divides to 1 hour, and
						// getInterval(HOUR, 1) returns "1 час назад".
						long tmpAnsw = (tmpTimeDiff.divide(millisec)).longValue();
						answ = getInterval(HOUR, tmpAnsw);
					}
					else {
						millisec = new BigInteger("60000"); //  одна минута в миллисекундах
						if ((tmpTimeDiff.divide(millisec)).longValue() > 0) {
							long tmpAnsw = (tmpTimeDiff.divide(millisec)).longValue();
							answ = getInterval(MINUTE, tmpAnsw);
						}
						else {
							answ = "только что";
						}
					}
				}
			}
		}
		return answ;
	}
	
	/**
	 * Picks the Russian plural form: 1 and 21 take the singular, 2–4 and 22–24 the few-form, 5–20
	 * and 25–30 the many-form. From getElapsedTime only minutes exceed 30, so 31–35 gives "около
	 * получаса назад" and 36–59 take the form of their last digit.
	 */
	private String getInterval(int interv, long answ) {
		if (answ == 1 || answ == 21) {
			switch (interv) {
				case MONTH: 
					return "около месяца назад";
				case DAY:
					return answ + " день назад";
				case HOUR:
					return answ + " час назад";
				case MINUTE:
					return answ + " минуту назад";
			}
		}
		else {
			if ((answ >= 2 && answ <= 4) || (answ >= 22 && answ <= 24)) {
				switch (interv) {
					case MONTH: 
						return answ + " месяца назад";
					case DAY:
						return answ + " дня назад";
					case HOUR:
						return answ + " часа назад";
					case MINUTE:
						return answ + " минуты назад";
				}
			}
			else {
				if ((answ >= 5 && answ <= 20) || (answ >= 25 && answ <= 30)) {
					switch (interv) {
						case MONTH: 
							return answ + " месяцев назад";
						case DAY:
							return answ + " дней назад";
						case HOUR:
							return answ + " часов назад";
						case MINUTE:
							return answ + " минут назад";
					}
				}
				else {
					if (answ >= 25 && answ <= 35) {
						return "около получаса назад";
					}
					else {
						if (answ == 0) {
							return "в эту минуту";
						}
						else {
							switch (interv) {
								case MONTH: 
									return answ + " месяца назад";
								case DAY:
									return "несколько дней назад";
								case HOUR:
									return "несколько часов назад";
								case MINUTE:
									// Minutes 36–59 use their last digit: 41 gives "41 минуту
									// назад", 43 "минуты", 47 "минут".
									return answ + (answ % 10 == 1 ? " минуту назад"
											: (answ % 10 >= 2 && answ % 10 <= 4) ? " минуты назад" : " минут назад");
							}
						}
					}
				}
			}
		}
		// Reached when the unit code matches no case in the chosen switch.
		return "некоторое время назад";
	}

}
