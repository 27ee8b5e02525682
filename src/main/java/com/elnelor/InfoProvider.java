/*
 * Wraps the app's calls to the video service. Project lists, movies, quotes and comments are
 * fetched by building a URL with LinkManager and passing it to JSONParser, which downloads it and
 * parses it into a list. Projects fetched by category are stored in the shared Storage instance,
 * and getProject/getProjects read them back without touching the network. Fetching or posting wave
 * messages and posting comments first calls authorize on the supplied AuthorizedHttpClient. Only
 * then are its user id and execute used. After a 200 response, the item the server echoes back is
 * parsed into the caller's list at position 0. The statistics helpers create a fresh
 * DefaultHttpClient for each call and shut its connection manager down when they finish.
 */
package com.elnelor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elnelor.api.LinkManager;
import com.elnelor.utils.AuthorizedHttpClient;
import com.elnelor.utils.DeviceManager;
import com.elnelor.utils.ServiceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Здесь представлены методы работы с сетью.
 * Запросы всех данных (комментарии, информация о проектах и фильмах)
 *
 * @see Comment, Movie, Project, WaveMessage
 */
public class InfoProvider {
    /**
     * Log tag for the server responses logged by sendComment and sendWaveMsg.
     */
    private static final String TAG = "InfoProvider";

    /**
     * Ссылка на экземпляр хранилища данных
     */
    public final Storage mStorage = Storage.getInstance();

    /**
     * Возвращает из хранилища данных информацию о проекте
     *
     * @param categoryId категория, к которой принадлежит прокт
     * @param projectId  id project
     * @return информация о проекте <code>Project</code> или <code>null</code>
     */
    public Project getProject(int categoryId, int projectId) {
        // Reads only what an earlier fetchProjects stored; no request is made here.
        return mStorage.get(categoryId, projectId);
    }

    /**
     * Возвращает из хранилища данных список проектов
     *
     * @param categoryId категория для которой предназначены проекты
     * @return список проектов<code>ArrayList<Project></code> или <code>null</code>
     */
    public ArrayList<Project> getProjects(int categoryId) {
        return mStorage.getProjects(categoryId);
    }

    /**
     * Запрашивает у сервиса список досступных проектов
     * и сохраняет их в хранилище данных
     *
     * @param context    контекст приложения
     * @param categoryId индентификатор категории
     */
    public void fetchProjects(Context context, int categoryId) {
        // parseProjects always returns a list, so when the download or parsing fails an empty list
        // is passed to put rather than null.
        ArrayList<Project> projects = JSONParser.parseProjects(LinkManager.generateProjectsLink(context, categoryId));
        mStorage.put(categoryId, projects);
    }

    /**
     * Запрос у сервиса информацию о проекте
     *
     * @param context   контекст приложения
     * @param projectId индентификатор проекта
     * @return информация о проекте <code>Project</code> или <code>null</code>
     */
    public Project fetchProject(Context context, int projectId) {
        // Asks the service for a single project; the result is returned to the caller and is not
        // written to mStorage.
        ArrayList<Project> projects = JSONParser.parseProjects(LinkManager.generateProjectLink(context, projectId));

        // Only the first parsed entry is used; an empty list, e.g. from a failed request, gives
        // null.
        return ((projects != null) && (projects.size() > 0)) ? projects.get(0) : null;
    }

    /**
     * Запрашивает у сервиса фильмы указанного проекта, помещает их в список
     * фильмов и возвращает
     *
     * @param context       контекст приложения
     * @param projectId     индентификатор проекта
     * @param page          номер запрашиваемой страницы
     * @param itemsPerPage  количество фильмов на одной странице
     * @return список доступных в проекте фильмов <code>ArrayList<Movie></code>
     */
    public ArrayList<Movie> fetchMovies(Context context, int projectId, int page, int itemsPerPage) {
        // The list is filled in place by the parser. After a JSON error it holds the movies parsed
        // before the error, and after a network error it is empty.
        ArrayList<Movie> movies = new ArrayList<Movie>(0);
        JSONParser.parseMovies(LinkManager.generateMoviesLink(context, projectId, page, itemsPerPage), movies);

        return movies;
    }

    /**
     * Находит на сервисе список цитат для заданного фильма
     *
     * @param context контекст приложения
     * @param movieId ID фильма
     * @return список цитат
     */
    public ArrayList<VideoQuote> fetchQuotes(Context context, int movieId) {
        ArrayList<VideoQuote> videoQuotes = new ArrayList<VideoQuote>(0);
        // Always asks for page 1 with 20 quotes per page, so quotes beyond that page are never
        // requested. The boolean returned by parseVideoQuote is ignored; callers see only the
        // list.
        JSONParser.parseVideoQuote(LinkManager.generateQuotesLink(context, movieId, 1, 20), videoQuotes);

        return videoQuotes;
    }

    /**
     * Находит на сервисе список комментариев к видео.
     * Комментарии находятся на страницах.
     *
     * @param context контекст приложения
     * @param page    номер страницы с комментариями
     * @param perPage кол-во комментариев на странице
     * @param movieId id видео, для которого запрашиваются комментарии
     * @return список <code>ArrayList<Comment></code> найденных комментариев
     * @see JSONParser
     */
    public ArrayList<Comment> fetchComments(Context context, int page, int perPage, int movieId) {
        ArrayList<Comment> comments = new ArrayList<Comment>(0);
        // The URL carries the movie id plus the page number and page size the caller passes.
        String commentsPageUrl = LinkManager.generateCommentsLink(context, movieId, page, perPage);

        // The list is ordered as parseComments builds it: for each event, its sub-comments in
        // reverse order, then the event's own text.
        JSONParser.parseComments(commentsPageUrl, comments);

        return comments;
    }

    /**
     * Загружает из сети записи WAVE для пользователя по заданным логину и паролю
     *
     * @param context    контекст
     * @param page       страница на сервисе, на которой находятся записи (Пример: 1)
     * @param login      логин пользователя
     * @param password   пароль пользователя
     * @param httpClient клиент авторизации
     * @return список записей типа <code>ArrayList<WaveMessage></code>, или <code>null</code>,
     * если войти или загрузить не удалось
     */
    public ArrayList<WaveMessage> fetchWaveMsg(Context context, int page,
                                               String login, String password, AuthorizedHttpClient httpClient) {
        // Stays null until the GET succeeds; each failure path returns before the stream is read.
        InputStream in = null;
        try {
            // Authorize if not
            if (!httpClient.authorize(context, login, password)) {
                // The exception is created, thrown and caught right here so that its trace is
                // printed. The method then returns null, which callers can tell apart from an
                // empty list of messages.
                try {
                    throw new AuthenticationException();
                } catch (AuthenticationException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // The user id is read from the client after authorize has returned true, and the page
            // number is passed unchanged.
            HttpGet httpGet = new HttpGet(LinkManager.generateMyWaveCommentsLink(context,
                    httpClient.getUserId(), page));
            // The response status is not checked, so the body of any response goes to the parser.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            in = httpEntity.getContent();
        } catch (ClientProtocolException e) {
            // Both transport errors return null, the same result as a failed login.
            Log.d("JSONParser", "ClientProtocolException", e);
            return null;
        } catch (IOException e) {
            Log.d("JSONParser", "IOException", e);
            return null;
        }

        // After a request succeeds, the result is never null. If reading fails,
        // inputStreamToString returns an empty string, parseWaveItems logs invalid JSON, and an
        // empty list comes back.
        ArrayList<WaveMessage> result = new ArrayList<WaveMessage>(0);
        JSONParser.parseWaveItems(JSONParser.inputStreamToString(in), result);
        return result;
    }

    /**
     * Отправляет на сервис введенный пользователем комментарий к видео
     *
     * @param context     контекст
     * @param commentText введенный пользователем текст комментария
     * @param videoId     id видео, к которому относится комментарий
     * @param login       логин пользователя
     * @param password    пароль пользователя
     * @param comments    массив комментариев, в который включается спарсеный
     *                    с полученного сообщения комментарий
     *                    @see <code>Comment</code>
     * @param httpClient  экземпляр авторизатора для запросов
     * @return <code>true</code>, если сервис принял комментарий
     */
    public boolean sendComment(Context context, String commentText, int videoId,
                            String login, String password,
                            ArrayList<Comment> comments, AuthorizedHttpClient httpClient) {
        // POSTs to the service's events method as JSON; sendWaveMsg uses the same endpoint.
        HttpPost httppost = new HttpPost("http://media-portal.example/api/" + Constants.API_METHOD_EVENTS + ".json");

        HttpResponse resp;
        // A failed authorize is turned into an AuthenticationException, which the catch below
        // turns into false.
        try {
            // Check auth data
            if (!httpClient.authorize(context, login, password))
                throw new AuthenticationException();

            // Add params
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // app_id and the device id identify the sender.
            nameValuePairs.add(new BasicNameValuePair("app_id", DeviceManager.getAppId(context)));
            nameValuePairs.add(new BasicNameValuePair("id", ServiceUtils.getUniqueDeviceId(context)));
            nameValuePairs.add(new BasicNameValuePair("text", commentText));
            // The video id is sent as a decimal string; for example, 42 becomes "42".
            nameValuePairs.add(new BasicNameValuePair("track_id", "" + videoId));
            // The signature is computed from the same videoId and commentText that are sent in the
            // form, so changing either field without recomputing sig would make the two disagree.
            nameValuePairs.add(new BasicNameValuePair("sig",
                    LinkManager.getSignForSendCommentParams(context, videoId, commentText)));

            // Encodes the form as UTF-8 so that non-ASCII comment text survives.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            resp = httpClient.execute(httppost);
            // The body is read before the status check so that it can be logged and parsed.
            String responseText = EntityUtils.toString(resp.getEntity());
            // Any status other than 200 falls through to false.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(TAG, TextUtils.isEmpty(responseText) ? "Empty String was received" : responseText);
                // Returns true on any 200. If the body has a non-null "error" field or is not
                // valid JSON, parseComment adds nothing, yet the method still returns true.
                JSONParser.parseComment(responseText, comments);
                return true;
            }
        } catch (AuthenticationException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        // Reached after a failed login, a transport or encoding error, or a non-200 status.
        return false;
    }

    /**
     * Пользователь вводит сообщение для пользователя WAVE и отравляет его
     *
     * @param context      контекст
     * @param wMessageText текст введенный пользователем
     * @param login        логин пользователя
     * @param password     пароль пользователя
     * @param message      массив сообщений WAVE, в которые включается спарсеное с полученного сообщение
     *                     <code>WaveMessage</code>
     *                     {@link JSONParser}
     * @param httpClient   клиент авторизации
     * @return <code>true</code>, если сервис принял сообщение
     */
    public boolean sendWaveMsg(Context context, String wMessageText, String login, String password,
                            ArrayList<WaveMessage> message, AuthorizedHttpClient httpClient) {
        // Same events endpoint as sendComment; the user_id field takes the place of track_id.
        HttpPost httppost = new HttpPost("http://media-portal.example/api/" + Constants.API_METHOD_EVENTS + ".json");
        // Assigned only after the form has been built; all failures end in false.
        HttpResponse resp;
        try {
            // Check auth data
            if (!httpClient.authorize(context, login, password))
                throw new AuthenticationException();

            // Add params
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // app_id and the device id identify the sender, as in sendComment.
            nameValuePairs.add(new BasicNameValuePair("app_id", DeviceManager.getAppId(context)));
            nameValuePairs.add(new BasicNameValuePair("id", ServiceUtils.getUniqueDeviceId(context)));
            nameValuePairs.add(new BasicNameValuePair("text", wMessageText));
            // The user id is read after authorize has succeeded, both here and for the signature
            // below.
            nameValuePairs.add(new BasicNameValuePair("user_id", "" + httpClient.getUserId()));
            // The signature covers the user id and the message text, so both must match what is
            // sent in the form.
            nameValuePairs.add(new BasicNameValuePair("sig",
                    LinkManager.getSignForSendMyWaveCommentParams(context, httpClient.getUserId(), wMessageText)));

            // Encodes the form as UTF-8 so that non-ASCII message text survives.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            resp = httpClient.execute(httppost);
            // The body is read before the status check so that it can be logged and parsed.
            String responseText = EntityUtils.toString(resp.getEntity());

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Log.i(TAG, TextUtils.isEmpty(responseText) ? "Empty String was received" : responseText);
                // parseMessage puts the echoed message at index 0. If the body carries a non-null
                // error, nothing is added, but true is still returned.
                JSONParser.parseMessage(responseText, message);
                return true;
            }
        } catch (AuthenticationException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a failed login, a transport or encoding error, or a non-200 status.
        return false;
    }

    /**
     * Идентификационны номер видео используемый в сатистике
     *
     * @param urlStat ссылка, по которой проверяется статистика
     * @return SID для видео
     * @throws ClientProtocolException HTTP ошибка
     * @throws IOException             ошибка ввода/вывода
     */
    public String getSIDForVideo(String urlStat) throws ClientProtocolException, IOException {
        // This initial value is returned when no line of the response contains the sid tag.
        String SID = "WTF";
        DefaultHttpClient _httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(urlStat);
        // Exceptions from execute and getContent reach the caller, as the throws clause declares.
        HttpResponse responseXml = _httpClient.execute(get);
        HttpEntity bodyXml = responseXml.getEntity();
        InputStream inputStream = bodyXml.getContent();
        // Reads the response line by line with the platform's default charset.
        BufferedReader bufreader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String temp;
        try {
            while ((temp = bufreader.readLine()) != null) {
                response.append(temp);
                // Only the first line that contains the opening tag is used.
                if (temp.contains("<sid>")) {
                    // Removes only the first opening tag and the first closing tag on that line,
                    // then trims. For example, "  <sid>ab12</sid>" gives "ab12", while
                    // "<r><sid>x</sid></r>" gives "<r>x</r>".
                    temp = temp.replaceFirst("<sid>", "").replaceFirst("</sid>", "").trim();
                    SID = temp;
                    return SID;
                }
            }
        } finally {
            // The finally block runs on the early return as well, so the reader and the client are
            // always released once reading has started.
            bufreader.close();
            _httpClient.getConnectionManager().shutdown();
        }
        return SID;
    }

    /**
     * Запрос на сервис. Результат запроса не обрабатывается
     *
     * @param respUrl адрес запроса
     */
    public void statRequest(String respUrl) {
        // Fire-and-forget GET: the response is ignored and errors are swallowed.
        DefaultHttpClient _httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(respUrl);
        try {
            _httpClient.execute(get);
        } catch (ClientProtocolException ex) {
        } catch (IOException ex) {
        } finally {
            // Shutting down the manager releases the connection without the body ever being read.
            _httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Посылает запрос по заданной ссылке без перехода по перенаправлению.
     * Функция возвращает значение заголовка Location из ответа
     *
     * @param url ссылка для запроса
     * @return значение заголовка Location, либо "" при неудаче
     */
    public static String fetchSignLinkBody(String url) {

        // Static, with its own client, so it does not need an InfoProvider instance.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet();
            // Set URI and connection params
            httpGet.setURI(new URI(url));
            HttpParams params = new BasicHttpParams();
            // With redirects turned off, a 3xx response reaches the code below, so its Location
            // header can be read instead of being followed.
            HttpClientParams.setRedirecting(params, false); // no redirect
            httpGet.setParams(params);

            // Fetching URL
            HttpResponse response = httpClient.execute(httpGet);
            // Returns the first Location header. A response without one, or a malformed url
            // (URISyntaxException), ends in "".
            if (response.containsHeader("Location"))
                return response.getFirstHeader("Location").getValue();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            // Runs before either return, so the client is shut down on every path.
            httpClient.getConnectionManager().shutdown();
        }

        // something goes wrong :(
        return "";
    }
}
