/*
 * Turns the service's JSON responses into model objects. Most parse methods take a URL, download
 * it through fetchUrl, and append what they parse to a list the caller supplies. parseWaveItems,
 * parseComment and parseMessage take text that has already been fetched. Nothing is thrown to
 * callers. A network failure becomes an empty string, which then fails as JSON and is logged. A
 * JSON error stops parsing and leaves in the list whatever was added before it. The two fetchUrl
 * overloads differ in transport: one uses HttpURLConnection with a connect timeout, the other uses
 * DefaultHttpClient with default settings.
 */
package com.elnelor;

import android.text.TextUtils;
import android.util.Log;

import com.elnelor.api.ErrorHandler;
import com.elnelor.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс предназначенный для парсинга полученных JSON ответов
 * на различные типы запросов.
 *
 * @see InfoProvider
 */
public class JSONParser {
    /**
     * Log tag for every fetch and parse error in this class.
     */
    public static final String TAG = "JSONParser";

    /**
     * Парсит полученную строку Json массицва в<code>Project</code> объекты
     *
     * @param url строка запрос
     * @return список найденных проектов
     */
    public static ArrayList<Project> parseProjects(String url) {
        // Created before the request, so the method always returns a list, never null.
        ArrayList<Project> projects = new ArrayList<Project>();
        try {
            String jsonArray = fetchUrl(url);
            // The array is parsed only when ErrorHandler reports OK; any other result gives an
            // empty list.
            if (ErrorHandler.checkError(jsonArray) == ErrorHandler.QUERY_ERRORS.OK) {
                JSONArray jsProjects = new JSONArray(jsonArray);
                int projects_count = jsProjects.length();
                // iterating into Json array
                for (int i = 0; i < projects_count; i++) {
                    // getInt and getString throw JSONException when a key is missing, which ends
                    // the whole loop; projects added before that point are kept.
                    JSONObject jsProject = jsProjects.getJSONObject(i);
                    // creating project objects
                    Project p = new Project(jsProject.getInt("id"),
                            jsProject.getInt("category_id"),
                            jsProject.getString("title"),
                            jsProject.getString("title"),
                            jsProject.getString("description"),
                            jsProject.getString("small_thumbnail"),
                            jsProject.getInt("overall_count"));
                    // and adding them into list
                    projects.add(p);
                }
            }
        } catch (JSONException ex) {
            // Also reached when the body is empty, because "" is not a valid JSON array.
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }

        return projects;
    }

    /**
     * Парсит полученную строку Json массицва в <code>Movie</code> объекты
     *
     * @param url    строка запрос
     * @param movies список фильмов
     */
    public static void parseMovies(String url, ArrayList<Movie> movies) {
        try {
            String jsonArray = fetchUrl(url);
            // Same OK check as parseProjects; any other result leaves the list untouched.
            if (ErrorHandler.checkError(jsonArray) == ErrorHandler.QUERY_ERRORS.OK) {
                JSONArray jsMovies = new JSONArray(jsonArray);
                int movies_count = jsMovies.length();
                // iterating into Json array
                for (int i = 0; i < movies_count; i++) {
                    JSONObject jsMovie = jsMovies.getJSONObject(i);

                    // Building the Movie is left to Movie.valueOf; a null result is skipped rather
                    // than stopping the loop.
                    Movie m = Movie.valueOf(jsMovie);
                    if (m != null)
                        movies.add(m);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Парсит полученную строку Json массицва в <code>WaveMessage</code> объекты
     *
     * @param jsonText строка запрос
     * @param waveItems WaveMessage элементы
     */
    public static void parseWaveItems(String jsonText, ArrayList<WaveMessage> waveItems) {
        try {
            // The caller supplies the text. The empty string from a failed read throws here and is
            // logged, leaving the list unchanged.
            JSONArray jsWavesMsg = new JSONArray(jsonText);
            int messages_count = jsWavesMsg.length();
            // iterating into Json array
            for (int i = 0; i < messages_count; i++) {
                JSONObject jsMessage = jsWavesMsg.getJSONObject(i);
                // Create comment objects
                WaveMessage waveMsg = new WaveMessage(jsMessage.getString("user_name"),
                        ServiceUtils.purify(jsMessage.getString("text")),
                        Constants.BASE_URL + jsMessage.getString("avatar"),
                        jsMessage.getString("created_at"));
                // And add them into list
                waveItems.add(waveMsg);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Парсит полученную строку Json массицва в <code>Comment</code> объекты
     *
     * @param url      строка запрос
     * @param comments комментарии
     */
    public static void parseComments(String url, ArrayList<Comment> comments) {
        try {
            String jsonArray = fetchUrl(url);
            // Unlike projects and movies, no ErrorHandler check is made, so a response that is not
            // an array ends in the catch below.
            JSONArray jsEvents = new JSONArray(jsonArray);
            int comments_count = jsEvents.length();
            // iterating into recived Json array
            // parse events
            for (int i = 0; i < comments_count; i++) {
                JSONObject jsEvent = jsEvents.getJSONObject(i);
                // parse subcomments
                JSONArray jsComments = jsEvent.optJSONArray("comments");
                if (jsComments != null) {
                    // Walks the sub-comments from last to first. For example, sub-comments [a, b]
                    // followed by the event itself produce b, a, event in the list.
                    for (int j = jsComments.length() - 1; j > -1; j--) {
                        JSONObject jsComment = jsComments.getJSONObject(j);
                        Comment sub_com = new Comment(jsComment.getString("user_name"),
                                ServiceUtils.purify(jsComment.getString("text")),
                                jsComment.getString("avatar"));
                        // Entries whose cleaned text is empty are dropped, both here and for the
                        // event below.
                        if (!TextUtils.isEmpty(sub_com.commentText))
                            comments.add(sub_com);
                    }
                }
                // creating event objects
                Comment com = new Comment(jsEvent.getString("user_name"),
                        ServiceUtils.purify(jsEvent.getString("linked_text")),
                        jsEvent.getString("avatar"));
                // and adding them into list
                if (!TextUtils.isEmpty(com.commentText))
                    comments.add(com);
            }
        } catch (JSONException ex) {
            // Entries added before the failing element stay in the list.
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Парсит полученную строку Json объекта в <code>Comment</code> объект
     * Вставляет комментарий в начало списка комментариев
     *
     * @param jsonComment строка запрос
     * @param comments    комментарии
     */
    public static void parseComment(String jsonComment, ArrayList<Comment> comments) {
        try {
            JSONObject jsMessage = new JSONObject(jsonComment);
            // Check if all ok
            if (jsMessage.isNull("error")) {
                // Inserted at index 0, so the new comment comes before those already in the list.
                comments.add(0, new Comment(jsMessage.getString("user_name"),
                        ServiceUtils.purify(jsMessage.getString("text")),
                        jsMessage.getString("avatar")));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Парсит полученную строку Json объекта в <code>WaveMessage</code> объект
     * и добавляет к коллекции сообщений WAVE
     *
     * @param jsonMessage строка запрос
     * @param waveItems WaveMessage элементы
     */
    public static void parseMessage(String jsonMessage, ArrayList<WaveMessage> waveItems) {
        try {
            JSONObject jsMessage = new JSONObject(jsonMessage);

            // Same error rule as parseComment: only a missing or null "error" adds the message.
            if (jsMessage.isNull("error")) {
                // Prepended at index 0; the avatar gets the BASE_URL prefix, as in parseWaveItems.
                waveItems.add(0, new WaveMessage(jsMessage.getString("user_name"),
                        ServiceUtils.purify(jsMessage.getString("text")),
                        Constants.BASE_URL + jsMessage.getString("avatar"),
                        jsMessage.getString("created_at")));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
        }
    }

    /**
     * Парсит полученную строку Json массицва в <code>VideoQuote</code> объекты
     * и добавляет к коллекции цкиток
     *
     * @param quotesUrl строка запрос
     * @param quotes    список цитат
     * @return <code>true</code> - если загружены цитаты из сети
     * <code>false</code> - если не удалось загрузить цитаты
     */
    public static boolean parseVideoQuote(String quotesUrl, ArrayList<VideoQuote> quotes) {
        try {
            String jsonArray = fetchUrl(quotesUrl);

            // No ErrorHandler check; a non-array body throws and returns false.
            JSONArray jsQuotes = new JSONArray(jsonArray);
            int quotes_count = jsQuotes.length();
            // iterating into Json array
            for (int i = 0; i < quotes_count; ++i) {
                JSONObject quoteJSON = jsQuotes.getJSONObject(i);
                // creating quote object and adding into list
                VideoQuote quote = new VideoQuote(quoteJSON.getInt("id"), quoteJSON.getInt("track_id"),
                        ServiceUtils.purify(quoteJSON.getString("title")), quoteJSON.getInt("start"),
                        quoteJSON.getInt("finish"), quoteJSON.getString("url_shared"),
                        quoteJSON.getString("normal_thumbnail_url"));
                quotes.add(quote);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON: " + ex.getMessage());
            // Quotes parsed before the failing element stay in the list even though false is
            // returned.
            return false;
        }
        // true whenever the list is non-empty, which also counts items that were already in it
        // before the call.
        return !quotes.isEmpty();
    }

    /**
     * Функция для получения рекламных данных
     *
     * @param url     адрес запроса
     * @param timeout таймаут соединения
     * @return 'body' внутренняя строка полученная от adfox
     */
    public static String getAdFoxXml(String url, int timeout) {
        // Delegates to the timeout overload, so this request goes through HttpURLConnection.
        return fetchUrl(url, timeout);
    }

    /**
     * Загружает содержимое страницы по указанному адресу
     *
     * @param url     адрес запроса
     * @param timeout таймаут соединения
     * @return содержимое ответа в виде строки
     */
    private static String fetchUrl(String url, int timeout) {
        // A failed connection gives a null stream, which inputStreamToString turns into "".
        InputStream in = urlToInputStream(url, timeout);
        return inputStreamToString(in);
    }

    /**
     * Загружает содержимое страницы по указанному адресу
     *
     * @param urlString адрес запроса
     * @return содержимое ответа в виде строки
     */
    private static String fetchUrl(String urlString) {
        // This overload has no timeout parameter and uses DefaultHttpClient with its default
        // settings.
        InputStream in = urlToInputStream(urlString);
        return inputStreamToString(in);
    }

    /**
     * @param urlString адрес запроса
     * @param timeout   таймаут соединения
     * @return InputStream получаемой строки или <code>null</code> при ошибке
     */
    private static InputStream urlToInputStream(String urlString, int timeout) {
        HttpURLConnection urlConnection;
        InputStream content = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            // The value is in milliseconds, and 0 means wait without limit. Only connecting is
            // bounded; reading the body is not.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setDoInput(true);
            // HttpURLConnection throws IOException here for error statuses of 400 and above, so
            // those responses come back as null.
            content = urlConnection.getInputStream();
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException", e);
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
        }
        // null after any caught exception.
        return content;
    }

    /**
     * Загружает и возвращает содержимое страницы по указанному адресу
     *
     * @param urlString адрес страницы в сети
     * @return объект пока не прочитан (не разобран)
     */
    private static InputStream urlToInputStream(String urlString) {
        InputStream in = null;
        try {
            // A new client is created for each call. The status code is not checked, so the body
            // of an error response is returned like any other.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            in = httpEntity.getContent();
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        // null after any caught exception.
        return in;
    }

    /**
     * Преобразует объект чтения из сети в стрроку
     *
     * @param in InputStream объект, который необходимо преобразовать
     * @return результирующая строка
     */
    public static String inputStreamToString(InputStream in) {
        // A null stream gives "", which every JSON parser in this class rejects.
        String str = "";
        if (in != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // readLine drops line terminators, so lines are joined without separators; for
                // example, "a\nb" becomes "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
                // A broken read gives nothing rather than a cut-off answer.
                sb.setLength(0);
            } finally {
                try {
                    // The stream is closed on every path, so callers must not read it afterwards.
                    in.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
            str = sb.toString();
        }
        return str;
    }
}
