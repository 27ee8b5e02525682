/*
 * Plays a single movie or a playlist of movies in a video view, with ads around the content, quote
 * segments, paged comments and playlist management. The phase lives in mState, and every change
 * goes through setState, which sets the controls' visibility. playVideo loads a URL, onPrepared
 * starts it according to mState and currentType, and onCompletion, closeAd and
 * AdFetcher.onPostExecute choose what plays next. Two self-reposting runnables on the player view
 * drive the clock: onEverySecond for content (time display, auto-hiding controls, mid-roll
 * scheduling) and onEveryAdSecond for ads. The content position travels through the movie's
 * history record, which callers save before a reload and onPrepared reads back.
 */
package com.elnelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elnelor.ad.AdManager;
import com.elnelor.ad.RateMe;
import com.elnelor.db.Videomore;
import com.elnelor.stat.Statistics;
import com.elnelor.sync.AuthenticatorActivity;
import com.elnelor.utils.AppStat;
import com.elnelor.utils.AuthorizedHttpClient;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Player, surface and tap callbacks all come to this one object, and they share the fields below,
 * so each handler's effect depends on mState and currentType at the moment it runs.
 */
public class MovieActivity extends VideomoreActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		VideomoreVideoView.OnTapListener {
	/**
	 * getMovieFromIntent reads a Parcelable Movie under this key when the intent has no "pl_id"
	 * extra.
	 */
	public static final String EXTRA_MOVIE = "movie";
	public static final String EXTRA_CATEGORY_ID = "category_id";

	public static final String TAG = "MovieActivity";

	/**
	 * Set in onCreate when the configuration reports no touchscreen. It then keeps the quality
	 * toggle hidden and makes getVideoUrl prefer the movie's tvUrl.
	 */
	private boolean isGoogleTV = false;

	/**
	 * Static, and assigned the base context in onCreate. Dialog views, adapters, the auth intent
	 * and AccountManager use it.
	 */
	private static Context context;
	/**
	 * Used only by onStart, which posts a delayed task on it that hides the soft keyboard.
	 */
	private static Handler mHandler = new Handler();
	private SurfaceHolder _holder;

	private ImageView mPauseIcon;
	private VideomoreVideoView mPlayer;
	private ProgressBar mBuffering;

	private FrameLayout mVideoContainer;

	private View mPlayerController;
	private View mBottomPanel;
	private View mTitleContainer;
	private SeekBar mSeekBar;
	private TextView mTimeText, mDurationText;
	private ToggleButton bnQuality;
	private ImageButton bnRePlay;
	private ImageButton stopAdButton;
	private TabHost tabHost;

	private ListView commentsListView;
	/**
	 * Dialog ids passed to showDialog and dismissDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private final int ENTER_COMMENT_DLG = 101;
	private ArrayList<Comment> comments;
	private View commentFooter;

	/**
	 * Sentinel for selectedQuote until a quote row is tapped. Code that indexes videoQuotes with
	 * selectedQuote runs only in QUOTE mode, which a row tap sets.
	 */
	private final int NO_SELECTED = -1;
	private final int ACTION_PLAYLIST_DLG=105;
	private final int ENTER_PL_INFO=103;
	
	/**
	 * elapsedRealtime of the last user action. onEverySecond hides the controls once more than
	 * 3000 ms have passed since it while playing, then resets it to 0, which turns the timer off
	 * until the next action.
	 */
	private long lastActionTime = 0;
	/**
	 * Last position the tick wrote to the seek bar. onError uses it to resume 1000 ms further on
	 * after an I/O error.
	 */
	private int lastPosition = 0;
	/**
	 * The most recent ad fetch. Each new fetch replaces it, and it also serves as the lock that
	 * accurateMillisecondsMidRoll and AdFetcher.onPostExecute take. It stays null if playback
	 * began from a saved position and no fetch has run yet.
	 */
	private AdFetcher adFetcher;
	private static final int RATING_DIALOG = 65;
	private RateMe rating;

	/**
	 * Video container height from the layout, read before adjustLayout can change it, so that
	 * portrait mode can restore it after landscape set MATCH_PARENT.
	 */
	private int mInitialHeight = 0;
	/**
	 * True while the user drags the seek bar. onEverySecond then leaves the time text, progress
	 * and lastPosition alone so that it does not fight the drag.
	 */
	private boolean mThumbLocked = false;
	private TextView movieTitle, movieDescription;
	private Movie mMovie;

	/**
	 * Empty for a single movie. Next and previous movies are found by indexOf(mMovie) in this
	 * list, in onCompletion, the replay button and the swipe handlers.
	 */
	private ArrayList<Movie> mMovieList; // Если плейлист
	/**
	 * Set by the comment dialog's send button and read on the background thread by SendComment.
	 */
	private String userComment = "";

	/**
	 * Shared with quoteAdapter. QuotesFetcher appends to it, and selectedQuote indexes into it.
	 */
	private ArrayList<VideoQuote> videoQuotes = null;
	private QuoteArrayAdapter quoteAdapter = null;
	private ListView quoteListView = null;
	private int selectedQuote = NO_SELECTED;

	/**
	 * Stays -1 unless the intent carried "pl_id". addMovieToPlaylist ignores -1.
	 */
	private int playlistId = -1;
	private String playlistName = null;
	private ArrayList<PlaylistsActivity.PlaylistItem> playlists = null;
	private ListView playlistsListView;
	private MovieArrayAdapter playlistMovieAdapter;
	private ListView playlistsListViewDialog;
	private TextView headerDialogView = null;
	private CommentArrayAdapter commentsAdapter;

	private InfoProvider mInfo = null;

	/**
	 * Content phases are PREPARING, PLAYING, PAUSED and STOPPED, and the AD_ values cover an ad
	 * being fetched, loaded or played. updateUI maps each value to control visibility, and
	 * surfaceCreated, onPrepared and onCompletion branch on it.
	 */
	private enum States {
		INITIAL, PREPARING, PLAYING, PAUSED, STOPPED, AD_INITIAL, AD_PREPARING, AD_PLAYING
	}

	/**
	 * USUAL is a single movie and the only type for which ads are loaded. PLAY_LIST advances
	 * through mMovieList. QUOTE plays one segment and stops at its end time.
	 */
	private enum VideoTypes {
		USUAL, PLAY_LIST, QUOTE
	}


	/**
	 * True when the last page filled a whole page, so another may exist; the scroll listener
	 * requests more only then.
	 */
	private boolean isNextPage = false;
	/**
	 * Set from the background thread once page 1 arrives. Until then, tapping the comment field
	 * does nothing.
	 */
	private boolean isFirstCommentsLoaded = false;
	/**
	 * Number of the next page to request. It is advanced right after the first request and again
	 * when the scroll listener sees the rows grow.
	 */
	private int currentPage = 1;
	/**
	 * Page size for comment requests. Half of it is how close to the end of the list the user must
	 * scroll to trigger the next request.
	 */
	private final int itemsCount = 10;
	private final int halfOfItemsCount = itemsCount / 2;
	/**
	 * Rows after the last load: the first page and the footer, which are there when the second page
	 * is requested.
	 */
	private int previousTotal = itemsCount + 1;
	/**
	 * Set while a next-page request is in flight, so that scrolling does not send it twice.
	 */
	private boolean loading = false;
	/**
	 * Becomes true in surfaceCreated. Most callers set the state but call playVideo only once this
	 * is true; otherwise the surfaceCreated callback starts playback from the state.
	 */
	private boolean surfaceCreated = false;
	/**
	 * Set at the end of onCreate. The first unknown playback error clears it and tries a signed
	 * link once; later unknown errors fall through and return false.
	 */
	private boolean isFirstUnknownError = false;
	/**
	 * Set when a tap on an ad opens its link. onStart then closes the ad, so the content resumes
	 * on return.
	 */
	private boolean isTappedOnAd = false;
	/**
	 * Starts in AD_INITIAL, so the buffering spinner shows until a fetch or playback sets another
	 * state.
	 */
	private States mState = States.AD_INITIAL;

	private VideoTypes currentType = VideoTypes.USUAL;
	private AdManager adManager;
	/**
	 * Set when a mid-roll point is reached while its fetch is still running and the content has
	 * been paused. AdFetcher.onPostExecute then plays the ad or resumes the content and clears the
	 * flag.
	 */
	private boolean isNeedShowMidRollNow = false;
	private boolean mLockSomeActionsForShowMidRoll = false;

	/**
	 * Ad clock, reposted every 1000 ms. onPrepared starts it in AD_PREPARING, and playVideo,
	 * closeAd, onCompletion and onStop remove it.
	 */
	private Runnable onEveryAdSecond = new Runnable() {

		@Override
		public void run() {

			// Запоминаем позицию рекламного ролика, чтобы после повторной
			// подготовки плеера продолжить показ с неё
			if (mPlayer.getCurrentPosition() > 0) {
				adManager.getAd().setCurrentPlayerPosition(
						mPlayer.getCurrentPosition());
			}
			// Whole seconds, by integer division. With a close time of 5, the close button appears
			// on the first tick at or after position 5000 ms.
			int playerCurrentPosInSecs = (adManager.getAd()
					.getCurrentPlayerPosition() / 1000);

			if (stopAdButton.getVisibility() != View.VISIBLE
					&& playerCurrentPosInSecs >= adManager.getAd()
							.getCloseTime()) {
				stopAdButton.setVisibility(View.VISIBLE);
			}

			// Reposting from inside keeps a single chain running; callers remove it before
			// starting another.
			mPlayer.postDelayed(onEveryAdSecond, 1000);
		}
	};

	/**
	 * Runs once, posted by onEverySecond at the exact mid-roll moment. If the fetch is still
	 * running, the content pauses in AD_INITIAL and waits for AdFetcher.onPostExecute. If the
	 * fetch finished with an ad, the ad starts at once and the point is marked watched. If it
	 * finished with no ad, nothing changes.
	 */
	private Runnable accurateMillisecondsMidRoll = new Runnable() {
		@Override
		public void run() {
			if (adManager.getCurrentAdType() == AdManager.AdTypes.MID_ROLL) {

				// Takes the same lock that AdFetcher.onPostExecute takes, so the status check and
				// the switch act on one fetcher.
				synchronized (adFetcher) {

					if (adFetcher.getStatus() == AsyncTask.Status.RUNNING) {
						// Saving the content position first lets onPrepared in PREPARING seek back
						// to it when the ad ends or is closed.
						mMovie.saveToHistory(getContentResolver(),
								mPlayer.getCurrentPosition());
						mPlayer.removeCallbacks(onEverySecond);
						mPlayer.pause();
						setState(States.AD_INITIAL);
						isNeedShowMidRollNow = true;
					} else if (adFetcher.getStatus() == AsyncTask.Status.FINISHED
							&& adFetcher.isExistAd) {

						mMovie.saveToHistory(getContentResolver(),
								mPlayer.getCurrentPosition());
						mPlayer.removeCallbacks(onEverySecond);
						mPlayer.stopPlayback();
						setState(States.AD_PREPARING);
						if (surfaceCreated)
							playVideo(adManager.getAd().getVideoLink());

						adManager.setWatchedMidRoll(adManager
								.getCurrentMidRollPoint());
					}
				}

			}

			// Cleared on every path, including when the ad type changed in the meantime, so taps
			// and quote picks work again.
			mLockSomeActionsForShowMidRoll = false;
			mPlayer.removeCallbacks(accurateMillisecondsMidRoll);
		}
	};

	/**
	 * Content clock, reposted every 1000 ms while the activity runs it. Every pause, stop and
	 * playVideo removes it first, and each start posts it again, so two chains never tick at once.
	 */
	private Runnable onEverySecond = new Runnable() {

		@Override
		public void run() {
			int playerCurrentPos = mPlayer.getCurrentPosition();

			if (mPlayer.isPlaying()) {

				// For a quote that ends at 95000 ms, the first tick at or past that position
				// pauses the player, moves to STOPPED and shows the controls instead of playing
				// on.
				if (currentType == VideoTypes.QUOTE
						&& playerCurrentPos >= videoQuotes.get(selectedQuote)
								.getQuoteEndTime()) {
					mPlayer.removeCallbacks(onEverySecond);
					mPlayer.pause();
					setState(States.STOPPED);
					if (!isGoogleTV)
						bnQuality.setVisibility(View.VISIBLE);
					mBottomPanel.setVisibility(View.VISIBLE);
					return;
				}

				if (!mThumbLocked) {
					mTimeText.setText(formatTime(playerCurrentPos));
					mSeekBar.setProgress(playerCurrentPos);
					// Buffer position in ms: a 600000 ms movie buffered to 40% gives 6000 * 40 =
					// 240000.
					mSeekBar.setSecondaryProgress((mPlayer.getDuration() / 100)
							* mPlayer.getBufferPercentage());
					lastPosition = playerCurrentPos;
				}
			}

			// Controls auto-hide only while playing, with the thumb free and the idle timer
			// running.
			if (mPlayer.isPlaying() && !mThumbLocked && lastActionTime > 0) {
				if (SystemClock.elapsedRealtime() - lastActionTime > 3000) {
					lastActionTime = 0;
					bnQuality.setVisibility(View.GONE);
					mBottomPanel.setVisibility(View.GONE);
					setNavigationVisibility(false);
				}
			}

			// Mid-rolls apply only to a single movie, not to playlists or quotes.
			if (currentType == VideoTypes.USUAL) {
				// Предзагрузка рекламы за 2 секунды (в секундах)
				int timeForPreLoadAd = (playerCurrentPos / 1000) - AdManager.MID_ROLL_PRELOAD_TIME;
				int playerCurrentPosInSecs = playerCurrentPos / 1000;

				// All times in this test are whole seconds. Points must exist, fewer than
				// max_midrolls may have been shown, the position less the preload lead must have
				// reached start_time, and the position must not be past skip_adv.
				if ((mMovie.points != null)
						&& (adManager.getWatchedMidRollsCount() < mMovie.max_midrolls)
						&& (mMovie.start_time <= timeForPreLoadAd)
						&& (playerCurrentPosInSecs <= mMovie.skip_adv)) {

					// Points are seconds as doubles and may carry a fraction, which is used to
					// place the ad to the millisecond.
					Double point, lastShowAdPoint = null;
					int count_points = mMovie.points.size();

					for (int i = 0; i < count_points; i++) {
						int numLastShownAd = adManager
								.getNumLastShownMidRollPoint();
						point = mMovie.points.get(i);
						if (numLastShownAd >= 0)
							lastShowAdPoint = mMovie.points.get(numLastShownAd);
						else
							lastShowAdPoint = null;

						// A point counts only if it was not shown yet. After a first ad, its
						// whole-second gap from the last shown point must exceed freq_time and its
						// index distance must be a multiple of freq_points. Example: last shown
						// index 1 at 300.0, index 3 at 620.5, freq_time 300, freq_points 2: 620 -
						// 300 = 320 > 300 and 2 % 2 == 0, so it counts.
						if (!adManager.isWatchedMidRoll(i)) {
							if (lastShowAdPoint == null)// Еще не было показанной
														// рекламы
							{
								// do nothing
							} else {
								// Если не соблюдается интервал
								if (!(((int) (double) point
										- (int) (double) lastShowAdPoint > mMovie.freq_time) && (Math
										.abs(i - numLastShownAd)
										% mMovie.freq_points == 0)))
									continue;

							}

							// За 2 секунды до показа нужно начинать грузить
							if ((int) (double) point - AdManager.MID_ROLL_PRELOAD_TIME == playerCurrentPosInSecs)
							{
								// The type and point index set here are what
								// accurateMillisecondsMidRoll and AdFetcher.onPostExecute read
								// later. For a point of 450.7 the fetch starts on the tick whose
								// whole second equals 450 less the preload lead.
								adManager
										.setCurrentAdType(AdManager.AdTypes.MID_ROLL);
								adManager.setCurrentMidRollPoint(i);
								adFetcher = new AdFetcher();
								adFetcher.execute();
							}

							// When the whole second reaches a point, the ad is started after the
							// point's fractional part rather than at the tick. For a point of
							// 450.7 and a tick at 450 s, accurateMillisecondsMidRoll runs 700 ms
							// later. This only happens while the fetch is still running or has
							// found an ad. If the fetch finished with no ad, the point is passed
							// over.
							if ((int) (double) point == playerCurrentPosInSecs) {

								// No fetch has run yet when it is null, so the point is passed by.
								if (adFetcher != null) {
									synchronized (adFetcher) {
										// Если реклама еще не успела загрузится
										// накладываем блокировку на
										// действия дополнительную и определяем
										// показывать рекламу
										// ли отдельно

										if ((adFetcher.getStatus() != AsyncTask.Status.FINISHED)
												|| (adFetcher.isExistAd)) {
											// The lock makes onTap and quote selection ignore
											// input until accurateMillisecondsMidRoll clears it, so
											// the user cannot pause or jump between the point and
											// the switch to the ad.
											mLockSomeActionsForShowMidRoll = true;
											mPlayer.postDelayed(
													accurateMillisecondsMidRoll,
													(int) (Math
															.abs((point * 1.0 - point
																	.intValue())) * 1000));
										}
									}
								}
								break;// Выходим из цикла,не проверяем
										// дальше,если сместились во времени
							}

						}

					}
				}
			}

			mPlayer.postDelayed(onEverySecond, 1000);
		}
	};

	/**
	 * A ToggleButton flips its checked state before its click listener runs, so getVideoUrl
	 * already returns the other stream here. The saved position lets onPrepared resume at the same
	 * place in the new stream.
	 */
	private OnClickListener onQuality = new OnClickListener() {

		@Override
		public void onClick(View v) {

			mPlayer.removeCallbacks(onEverySecond);
			mMovie.saveToHistory(getContentResolver(),
					mPlayer.getCurrentPosition()); // TODO: возможно, надо
													// хранить отдельную позицию
													// просмотра для обоих
													// качеств
			mPlayer.stopPlayback();
			setState(States.PREPARING);
			if (surfaceCreated)
				playVideo(getVideoUrl());
		}
	};

	/**
	 * The replay button shows only in STOPPED, but the handler also works for other states, where
	 * it acts as a tap. A stopped playlist moves to the next movie or stays stopped at the end. A
	 * stopped single movie fetches a pre-roll again, and its history was set to 0 at completion.
	 */
	private OnClickListener onBnRePlayClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (currentType != VideoTypes.QUOTE) {
				if (mState != States.STOPPED)
					onTap();
				else {
					if (currentType == VideoTypes.PLAY_LIST) {
						int currentMovieIndex;
						currentMovieIndex = mMovieList.indexOf(mMovie);
						currentMovieIndex++;
						if (currentMovieIndex < mMovieList.size()) { // следующий
																		// фильм
																		// в
																		// списке
							mMovie = mMovieList.get(currentMovieIndex);
							doChangeMovie();
						} else {
							setState(States.STOPPED);
						}
					} else {
						
						adManager.setCurrentAdType(AdManager.AdTypes.PRE_ROLL);
						adFetcher = new AdFetcher();
						adFetcher.execute();
					}
				}
			} else {
				// In quote mode the same button replays the selected quote from its start without
				// reloading the stream.
				lastActionTime = SystemClock.elapsedRealtime();

				if (!isGoogleTV)
					bnQuality.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.VISIBLE);

				currentType = VideoTypes.QUOTE;
				setState(States.PLAYING);
				startQuote();
				mPlayer.start();
				mPlayer.post(onEverySecond);

			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// Last progress received during a drag, applied when the drag ends.
		private int seekPosition = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			lastActionTime = SystemClock.elapsedRealtime();
			mThumbLocked = false;
			// A drag seeks to and saves the chosen position. This leaves quote mode for the
			// playlist or the single movie, and a quote that had stopped resumes as normal playback.
			mPlayer.seekTo(seekPosition);
			mMovie.saveToHistory(getContentResolver(), seekPosition);
			if (currentType == VideoTypes.QUOTE) {
				// A quote of a playlist movie returns to PLAY_LIST; one of a single movie returns
				// to USUAL.
				currentType = mMovieList.isEmpty() ? VideoTypes.USUAL : VideoTypes.PLAY_LIST;
				if (mState == States.STOPPED) {
					setState(States.PLAYING);
					mPlayer.start();
					mPlayer.post(onEverySecond);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mThumbLocked = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags change the pending seek target; the tick's own setProgress calls
			// arrive with fromUser false.
			if (mThumbLocked && fromUser) {
				seekPosition = progress;
				mTimeText.setText(formatTime(progress));
			}
		}
	};

	/**
	 * Pages comments as the list scrolls. previousTotal starts at 11, page 1 plus the footer. Near
	 * the end, page 2 is requested with loading set. When the rows reach 21 > 11, previousTotal
	 * becomes 21 and currentPage 3. The next request fires once the last visible row is within 5
	 * of the total and the last page was full.
	 */
	private AbsListView.OnScrollListener scrollComment = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading && (totalItemCount > previousTotal)) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
			if (!loading
					&& (firstVisibleItem + visibleItemCount + halfOfItemsCount >= totalItemCount)
					&& isNextPage) {
				loading = true;
				CommentsFetcher fetchRestComments = new CommentsFetcher();
				fetchRestComments.execute(currentPage, itemsCount,
						mMovie.id);

			}
		}
	};

	/**
	 * Works only after page 1 arrived. A signed-in account opens the comment dialog; otherwise the
	 * sign-in screen opens.
	 */
	private OnClickListener commentEditListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isFirstCommentsLoaded) {
				Account account = ((VideomoreApp) getApplication()).getAccount();
				if (account != null)// авторизован
				{
					showDialog(ENTER_COMMENT_DLG);
				} else {
					startActivity(new Intent(context,
							AuthenticatorActivity.class));
				}
			}
		}
	};

	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int i, long l) {
		}
	};

	/**
	 * The movie is resolved before the layout because setupUI and the favorite button read it. A
	 * single movie with no saved position fetches a pre-roll first; anything else goes straight to
	 * PREPARING. The surface usually does not exist yet, so playback starts from surfaceCreated.
	 * initPlaylistList runs after setTabHost because it selects a tab.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getBaseContext();

		Configuration config = getResources().getConfiguration();
		if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
			isGoogleTV = true;
		}

		Intent intent = getIntent();

		mMovieList = new ArrayList<Movie>(0);

		videoQuotes = new ArrayList<VideoQuote>(0);

		mInfo = new InfoProvider();

		mMovie = getMovieFromIntent(intent);

		// Creates the history record at position 0 when none is stored, so later reads and saves
		// have a row to use.
		if (mMovie.getPosition(getContentResolver()) == 0)
			mMovie.saveToHistory(getContentResolver(), 0);

		setContentView(R.layout.movie_activity);

		mPlayer = (VideomoreVideoView) findViewById(R.id.canvas);
		mPlayer.setZOrderMediaOverlay(false);
		mPlayer.setZOrderOnTop(false);
		mPlayer.setOnTapListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		setupUI();

		// Applied before the first getVideoUrl, so the saved preference picks the mqUrl or lqUrl
		// stream from the start.
		boolean bHQ = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getBoolean("hq_video", false);
		bnQuality.setChecked(bHQ);

		_holder = mPlayer.getHolder();
		_holder.addCallback(this);
		mTitleContainer = findViewById(R.id.title_container);
		mVideoContainer = (FrameLayout) findViewById(R.id.videoContainer);
		mPlayerController = findViewById(R.id.playerControlLayer);

		// Read before adjustLayout, which sets MATCH_PARENT in landscape.
		mInitialHeight = mVideoContainer.getLayoutParams().height;

		// In landscape, system bars becoming visible again means the user touched the screen, so
		// the event goes to onTap as if the video were tapped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow()
					.getDecorView()
					.setOnSystemUiVisibilityChangeListener(
							new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(
										int visibility) {
									if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
											&& visibility == View.SYSTEM_UI_FLAG_VISIBLE)
										onTap();
								}
							});
		}

		adjustLayout(getResources().getConfiguration().orientation);

		adManager = new AdManager(this, mMovie);
		adManager.setCurrentAdType(AdManager.AdTypes.PRE_ROLL);
		// currentType is still USUAL here unless getMovieFromIntent set PLAY_LIST.
		if (currentType == VideoTypes.USUAL
				&& mMovie.getPosition(getContentResolver()) == 0) {
			adFetcher = new AdFetcher();
			adFetcher.execute();
		} else {
			setState(States.PREPARING);
			if (surfaceCreated)
				playVideo(getVideoUrl());
		}

		isFirstUnknownError = true;

		initQuotesList();

		setTabHost();

		initCommentsList();

		if (!mMovieList.isEmpty())
			initPlaylistList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		adjustLayout(newConfig.orientation);
	}

	/**
	 * Landscape goes fullscreen with the title hidden and the video filling the height; portrait
	 * restores mInitialHeight and the title. In PLAYING or PAUSED the controls are shown again,
	 * and the idle timer restarts so they hide 3 s later.
	 */
	private void adjustLayout(int orientation) {
		setNavigationVisibility(true);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mTitleContainer.setVisibility(View.GONE);
			mVideoContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mTitleContainer.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = mVideoContainer
					.getLayoutParams();
			layoutParams.height = mInitialHeight;
		}

		if (mState == States.PLAYING || mState == States.PAUSED) {
			if (!isGoogleTV)
				bnQuality.setVisibility(View.VISIBLE);
			mBottomPanel.setVisibility(View.VISIBLE);
		}
		lastActionTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * A new surface restarts whatever was loading or playing: content from its history position,
	 * or the ad from its own saved position. In other states it only records that the surface
	 * exists, so later calls can play.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		switch (mState) {
		case PLAYING:
		case PREPARING:
			mPlayer.stopPlayback();
			setState(States.PREPARING);
			playVideo(getVideoUrl());
			break;

		case AD_PREPARING:
		case AD_PLAYING:
			mPlayer.stopPlayback();
			setState(States.AD_PREPARING);
			playVideo(adManager.getAd().getVideoLink());
			break;
		}
	}

	@Override
	protected void onStart() {
		// A pending mid-roll delay does not survive a stop, so the lock is dropped to keep taps
		// working.
		mLockSomeActionsForShowMidRoll = false;
		if (isTappedOnAd) {
			closeAd(null);
			isTappedOnAd = false;
		}
		// Delayed 650 ms so that the comment field, which may take focus, does not leave the soft
		// keyboard open.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				EditText commentEdit = (EditText) findViewById(R.id.movieTextComment);
				if (commentEdit != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				}
			}
		}, 650);
		super.onStart();
	}

	/**
	 * Stops both clocks and the player; onStart does not restart them, so the surface callback or
	 * a user action resumes playback. The stop statistic is sent only for content states.
	 */
	@Override
	protected void onStop() {
		mPlayer.removeCallbacks(onEverySecond);
		mPlayer.removeCallbacks(onEveryAdSecond);
		mPlayer.stopPlayback();
		if (mState == States.PLAYING || mState == States.PAUSED || mState == States.PREPARING)
			Statistics.sendGoogleOnStopStat(this, mMovie);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only PLAYING saves here; a pause already saved its position in onTap.
		if (mState == States.PLAYING)
			mMovie.saveToHistory(getContentResolver(), mPlayer
					.getCurrentPosition());
		super.onPause();
	}

	/**
	 * Takes a View so that it fits a click handler signature; onStart calls it with null. It acts
	 * only for a single movie. Pre-, mid- and pause-rolls reload the content from its saved
	 * position, and a post-roll leaves the player STOPPED.
	 */
	public void closeAd(View view) {
		if (currentType == VideoTypes.USUAL) {
			mPlayer.removeCallbacks(onEveryAdSecond);
			mPlayer.stopPlayback();

			if (adManager.getCurrentAdType() == AdManager.AdTypes.PRE_ROLL) {
				setState(States.PREPARING);
				if (surfaceCreated)
					playVideo(getVideoUrl());
			}

			if (adManager.getCurrentAdType() == AdManager.AdTypes.MID_ROLL) {
				setState(States.PREPARING);
				if (surfaceCreated)
					playVideo(getVideoUrl());
			}

			if (adManager.getCurrentAdType() == AdManager.AdTypes.PAUSE_ROLL) {
				setState(States.PREPARING);
				if (surfaceCreated)
					playVideo(getVideoUrl());
				Statistics.sendGoogleOnStartStat(this, mMovie);
			}

			if (adManager.getCurrentAdType() == AdManager.AdTypes.POST_ROLL) {
				setState(States.STOPPED);
			}
			
		}
	}

	/**
	 * During an ad, a tap opens the ad's click link if it has one. During content, the first tap
	 * only shows the controls, and a tap while they show toggles pause. Taps are ignored while a
	 * mid-roll is about to start.
	 */
	@Override
	public void onTap() {
		if (mState == States.AD_PLAYING || mState == States.AD_PREPARING) {
			if (adManager.getAd() != null
					&& !TextUtils.isEmpty(adManager.getAd().getClickLink())) {
				isTappedOnAd = true;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(adManager.getAd().getClickLink()));
				startActivity(browserIntent);
			}
		} else if (!mLockSomeActionsForShowMidRoll
				&& (mState == States.PLAYING || mState == States.PAUSED)) {
			lastActionTime = SystemClock.elapsedRealtime();
			if (mBottomPanel.getVisibility() == View.VISIBLE) {
				if (mPlayer.isPlaying()) {
					mPlayer.removeCallbacks(onEverySecond);
					setState(States.PAUSED);
					int currentPos = mPlayer.getCurrentPosition();
					mPlayer.pause();
					// The pause position is read before pause and saved, so that resuming or a
					// pause-roll can come back to it.
					mMovie.saveToHistory(getContentResolver(), currentPos);
					Statistics.sendGoogleOnPauseStat(this, mMovie);
				} else {
					if (currentType == VideoTypes.USUAL) { // При снятии с паузы
															// сначала загружаем
															// pause-roll
						setState(States.PLAYING);

						// A pause-roll fetch starts only when no fetch is running. Its
						// onPostExecute then plays the ad or resumes the content.
						if (adFetcher == null
								|| (adFetcher.getStatus() == AsyncTask.Status.FINISHED)) {
							adManager
									.setCurrentAdType(AdManager.AdTypes.PAUSE_ROLL);
							adFetcher = new AdFetcher();
							adFetcher.execute();
						}
					} else {
						// Resuming in place needs the saved position within 1000 ms of the
						// player's. Saved 61000 with the player at 61500 starts at once; any
						// larger gap reloads the stream, and onPrepared seeks to the saved
						// position.
						int initialPosition = mMovie
								.getPosition(getContentResolver());
						if (initialPosition >= mPlayer.getCurrentPosition() - 1000
								&& initialPosition <= mPlayer
										.getCurrentPosition() + 1000) {
							lastActionTime = SystemClock.elapsedRealtime();
							setState(States.PLAYING);
							mPlayer.start();
							mPlayer.post(onEverySecond);
							Statistics.sendGoogleOnStartStat(this, mMovie);
						} else {
							setState(States.PREPARING);
							if (surfaceCreated)
								playVideo(getVideoUrl());
						}
					}
				}
			} else {
				if (!isGoogleTV)
					bnQuality.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * No-touch devices use tvUrl, or mqUrl when tvUrl is empty. Otherwise the toggle picks mqUrl
	 * when checked and lqUrl when not.
	 */
	private String getVideoUrl() {
		if (isGoogleTV) {
			return TextUtils.isEmpty(mMovie.tvUrl) ? mMovie.mqUrl : mMovie.tvUrl;
		}
		return bnQuality.isChecked() ? mMovie.mqUrl : mMovie.lqUrl;
	}

	/**
	 * Both clocks are removed so that only the chain onPrepared posts for the new source runs.
	 * setVideoPath starts an asynchronous load that ends in onPrepared. Each call may also show
	 * the rating dialog, as RateMe decides.
	 */
	private void playVideo(String url) {
		mPlayer.removeCallbacks(onEveryAdSecond);
		mPlayer.removeCallbacks(onEverySecond);
		mPlayer.setVideoPath(url);
		rating = new RateMe(this);
		if (!rating.doesNeverShow()) {
			if (rating.canShowDialogInVideo())
				showDialog(RATING_DIALOG);
		}

	}

	/**
	 * What starts depends on the state set before playVideo. Content seeks to its history position
	 * and starts the content clock; an ad seeks to its own saved position and starts the ad clock.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		switch (mState) {
		case PREPARING:
			lastActionTime = SystemClock.elapsedRealtime();
			switch (currentType) {
			case USUAL:
			case PLAY_LIST:
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
				// The seek bar works in milliseconds, so its maximum is the duration and positions
				// map onto it directly.
				mSeekBar.setMax(mPlayer.getDuration());
				mDurationText.setText(formatTime(mPlayer.getDuration()));
				setState(States.PLAYING);
				int initialPosition = mMovie.getPosition(getContentResolver());
				mPlayer.seekTo(initialPosition);
				mTimeText.setText(formatTime(mPlayer.getCurrentPosition()));
				mSeekBar.setProgress(mPlayer.getCurrentPosition());

				mPlayer.removeCallbacks(onEveryAdSecond);
				mPlayer.removeCallbacks(onEverySecond);

				mPlayer.start();
				mPlayer.post(onEverySecond);

				// The internal statistic gets the position playback resumed from.
				Statistics.sendInternalStat(this, mMovie, mInfo,initialPosition);
				Statistics.sendGoogleOnStartStat(this, mMovie);
				break;
			case QUOTE:
				mSeekBar.setSecondaryProgress(0);
				setState(States.PLAYING);
				// When a quote was picked in STOPPED, its start time was saved as the history
				// position, so this seek lands on the quote.
				int initPosition = mMovie.getPosition(getContentResolver());
				mPlayer.seekTo(initPosition);
				mTimeText.setText(formatTime(mPlayer.getCurrentPosition()));
				mSeekBar.setProgress(mPlayer.getCurrentPosition());

				mPlayer.removeCallbacks(onEveryAdSecond);
				mPlayer.removeCallbacks(onEverySecond);
				mPlayer.start();
				mPlayer.post(onEverySecond);

				break;
			}

			break;
		case AD_PREPARING:
			setState(States.AD_PLAYING);
			// Zero for a fresh ad. After the surface is recreated mid-ad, the ad resumes from the
			// position onEveryAdSecond last stored.
			int initialPosition = adManager.getAd().getCurrentPlayerPosition();
			mPlayer.seekTo(initialPosition);

			mPlayer.removeCallbacks(onEveryAdSecond);
			mPlayer.removeCallbacks(onEverySecond);

			mPlayer.start();
			mPlayer.post(onEveryAdSecond);
			break;
		case PLAYING:
			// Reached when playVideo ran while the state stayed PLAYING, as in onError. The saved
			// position is restored before starting, and the tick loop that playVideo removed runs
			// again.
			mPlayer.seekTo(mMovie.getPosition(getContentResolver()));
			mTimeText.setText(formatTime(mPlayer.getCurrentPosition()));
			mPlayer.start();
			mPlayer.post(onEverySecond);
		}

	}

	/**
	 * An ended ad leads to the content (pre-, mid- or pause-roll) or to STOPPED (post-roll). Ended
	 * content depends on the type: a single movie resets to 0 and fetches a post-roll, a playlist
	 * goes to the next movie, and a quote stops with the controls shown.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		switch (mState) {
		case AD_PLAYING:
			if (currentType == VideoTypes.USUAL) {
				mPlayer.stopPlayback();
				mPlayer.removeCallbacks(onEveryAdSecond);
				adManager.getAd().attemptRequestEndEvent();
				if (adManager.getCurrentAdType() == AdManager.AdTypes.PRE_ROLL) {
					setState(States.PREPARING);
					if (surfaceCreated)
						playVideo(getVideoUrl());
				}

				if (adManager.getCurrentAdType() == AdManager.AdTypes.MID_ROLL) {
					setState(States.PREPARING);
					if (surfaceCreated)
						playVideo(getVideoUrl());
				}
				
				if (adManager.getCurrentAdType() == AdManager.AdTypes.PAUSE_ROLL) {
					setState(States.PREPARING);
					if (surfaceCreated)
						playVideo(getVideoUrl());
				}

				if (adManager.getCurrentAdType() == AdManager.AdTypes.POST_ROLL) {
					setState(States.STOPPED);
				}
				
			}
			break;
		case PLAYING:
			mPlayer.stopPlayback();
			mPlayer.removeCallbacks(onEverySecond);
			if (currentType == VideoTypes.USUAL) {
				AppStat.updateVideoStartCount(this);
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
				mTimeText.setText(formatTime(0));
				// Saving 0 makes a replay or a later visit start from the beginning.
				mMovie.saveToHistory(getContentResolver(), 0);
				adManager.setCurrentAdType(AdManager.AdTypes.POST_ROLL);
				adFetcher = new AdFetcher();
				adFetcher.execute();
			} else if (currentType == VideoTypes.PLAY_LIST) {
				mMovie.saveToHistory(getContentResolver(), 0);
				int currentMovieIndex;
				currentMovieIndex = mMovieList.indexOf(mMovie);
				currentMovieIndex++;
				if (currentMovieIndex < mMovieList.size()) { // следующий фильм
																// в списке
					mMovie = mMovieList.get(currentMovieIndex);
					doChangeMovie();
				} else {
					setState(States.STOPPED);
				}
			} else if (currentType == VideoTypes.QUOTE) {
				mPlayer.pause();
				setState(States.STOPPED);
				if (!isGoogleTV)
					bnQuality.setVisibility(View.VISIBLE);
				mBottomPanel.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Returns true when the error is handled here and false otherwise. A failed ad is skipped for
	 * the content. An I/O failure in the content reloads from lastPosition + 1000, so 125000
	 * resumes at 126000; the state stays PLAYING, so onPrepared takes its PLAYING branch. The
	 * first other unknown error tries a signed link.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			if (mState == States.AD_PLAYING || mState == States.AD_PREPARING) {
				setState(States.PREPARING);
				playVideo(getVideoUrl());
				return true;
			} else {
				if (extra == MediaPlayer.MEDIA_ERROR_IO) {
					mMovie.saveToHistory(getContentResolver(), lastPosition
							+ 1000);
					playVideo(getVideoUrl());
					return true;
				} else if (isFirstUnknownError) {
					isFirstUnknownError = false;
					fetchExplicitLink(getVideoUrl());
					return true;
				}
			}
			break;

		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			break;

		default:
			Log.e(TAG, "Unknown error" + what + " extra " + extra);
			break;
		}

		return false;
	}

	/**
	 * Only seeks and sets the time text. The caller starts the player, and onEverySecond stops it
	 * at the quote's end time.
	 */
	private void startQuote() {
		mPlayer.seekTo(videoQuotes.get(selectedQuote).getQuoteStartTime());
		mTimeText.setText(formatTime(videoQuotes.get(selectedQuote)
				.getQuoteStartTime()));
	}

	/**
	 * Refreshes the favorite button and text for the new mMovie, then reloads. onPrepared seeks to
	 * that movie's own saved position.
	 */
	private void doChangeMovie() {
		ToggleButton btnFavorite = (ToggleButton) findViewById(R.id.btn_favorite);
		btnFavorite.setChecked(mMovie.isFavorite(getContentResolver()));

		movieTitle.setText(mMovie.title);
		movieDescription.setText(mMovie.description);

		// Only a playlist changes movies, and a quote of the previous movie ends with it.
		currentType = VideoTypes.PLAY_LIST;
		setState(States.PREPARING);
		if (surfaceCreated)
			playVideo(getVideoUrl());
	}

	/**
	 * Shares the movie link for a single movie or a playlist, and the quote's own link in quote
	 * mode.
	 */
	public void onShareClick(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		if (currentType == VideoTypes.USUAL
				|| currentType == VideoTypes.PLAY_LIST) {
			share.putExtra(Intent.EXTRA_TEXT, "http://videomore.ru/video/tracks/" + mMovie.id);
			share.putExtra(Intent.EXTRA_SUBJECT, "Мне понравилось видео");
			startActivity(Intent.createChooser(share, "Поделиться видео"));
		} else if (currentType == VideoTypes.QUOTE) {
			share.putExtra(Intent.EXTRA_TEXT, videoQuotes.get(selectedQuote)
					.getQuoteSharedUrl());
			share.putExtra(Intent.EXTRA_SUBJECT,
					"Мне понравилась цитата на videomore.ru ");
			startActivity(Intent.createChooser(share,
					"Поделиться цитатой на videomore"));
		}
	}

	public void addMovieToPlaylist(View v) {
		showDialog(ACTION_PLAYLIST_DLG);
	}

	public void createPlaylist(View v) {
		showDialog(ENTER_PL_INFO);
	}

	/**
	 * Builds the tabs in order: description, comments, playlist (only when there is a list), then
	 * quotes. Switching tabs while playing shows the controls and restarts the idle timer. The
	 * selection ends on the first tab.
	 */
	private void setTabHost() {
		tabHost = (TabHost) findViewById(R.id.tabhosts);
		tabHost.setup();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (mState == States.PLAYING) {
					lastActionTime = SystemClock.elapsedRealtime();
					if (!isGoogleTV)
						bnQuality.setVisibility(View.VISIBLE);
					mBottomPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		View viewTab = LayoutInflater.from(this.getBaseContext()).inflate(
				R.layout.tabs_layout, null);
		TextView viewText = (TextView) viewTab.findViewById(R.id.tabsText);
		viewText.setPadding(0, 0, 3, 1);
		viewText.setText("");
		viewText.setBackgroundResource(R.drawable.description_tab);
		TabHost.TabSpec specDescr = tabHost.newTabSpec("title")
				.setIndicator(viewTab).setContent(R.id.moveDecriptsArea);
		tabHost.addTab(specDescr);
		tabHost.newTabSpec("title").setIndicator(viewTab)
				.setContent(R.id.moveDecriptsArea);

		viewTab = LayoutInflater.from(this.getBaseContext())
				.inflate(R.layout.tabs_layout, null);
		viewText = (TextView) viewTab.findViewById(R.id.tabsText);
		viewText.setPadding(0, 0, 3, 1);
		viewText.setBackgroundResource(R.drawable.comments_tab);
		viewText.setText("");
		TabHost.TabSpec specComments = tabHost.newTabSpec("description")
				.setIndicator(viewTab).setContent(R.id.movieCommentsArea);
		tabHost.addTab(specComments);
		tabHost.refreshDrawableState();
		tabHost.newTabSpec("description").setIndicator(viewTab)
				.setContent(R.id.movieCommentsArea);

		// Playlists
		if (!mMovieList.isEmpty()) {

			viewTab = LayoutInflater
					.from(this.getBaseContext())
					.inflate(R.layout.tabs_layout, null);
			viewText = (TextView) viewTab.findViewById(R.id.tabsText);
			viewText.setPadding(0, 0, 3, 3);
			viewText.setText("");
			viewText.setBackgroundResource(R.drawable.playlist_tab);
			TabHost.TabSpec specPlists = tabHost.newTabSpec("playlists")
					.setIndicator(viewTab).setContent(R.id.moviePlaylistsArea);
			tabHost.addTab(specPlists);
			tabHost.newTabSpec("playlists").setIndicator(viewTab)
					.setContent(R.id.moviePlaylistsArea);
		}
		tabHost.newTabSpec("playlists").setIndicator(viewTab)
				.setContent(R.id.moviePlaylistsArea);

		viewTab = LayoutInflater.from(this.getBaseContext())
				.inflate(R.layout.tabs_layout, null);
		viewText = (TextView) viewTab.findViewById(R.id.tabsText);
		viewText.setPadding(0, 0, 3, 1);
		viewText.setText("");
		viewText.setBackgroundResource(R.drawable.quote_tab);
		TabHost.TabSpec specQuotes = tabHost.newTabSpec("videoQuotes")
				.setIndicator(viewTab).setContent(R.id.quotesListArea);
		tabHost.addTab(specQuotes);
		tabHost.newTabSpec("videoQuotes").setIndicator(viewTab)
				.setContent(R.id.quotesListArea);

		tabHost.newTabSpec("videoQuotes").setIndicator(viewTab)
				.setContent(R.id.quotesListArea);

		tabHost.setCurrentTab(3);
		tabHost.setCurrentTab(2);
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}

	/**
	 * Creates a new adapter over videoQuotes on each call, which a playlist pick repeats after
	 * clearing the list. QuotesFetcher keeps the adapter it started with and drops results when
	 * that adapter was replaced.
	 */
	private void initQuotesList() {

		quoteAdapter = new QuoteArrayAdapter(this, 0, videoQuotes);
		quoteListView = (ListView) findViewById(R.id.quotesListView);
		quoteListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Quotes can be picked only while content is playing, paused or stopped,
						// and not during a pending mid-roll.
						if ((mState == States.PLAYING || mState == States.PAUSED || mState == States.STOPPED)
								&& !mLockSomeActionsForShowMidRoll) {
							selectedQuote = position;
							lastActionTime = SystemClock.elapsedRealtime();
							if (!isGoogleTV)
								bnQuality.setVisibility(View.VISIBLE);
							mBottomPanel.setVisibility(View.VISIBLE);
							currentType = VideoTypes.QUOTE;
							// A stopped player has no loaded stream to seek in, so the quote start
							// is saved as the history position and the stream reloads; onPrepared
							// in QUOTE seeks there. Otherwise it seeks at once and starts the
							// player if it was paused.
							if (mState == States.STOPPED) {
								mMovie.saveToHistory(
										getContentResolver(),
										videoQuotes.get(selectedQuote)
												.getQuoteStartTime());
								setState(States.PREPARING);
								if (surfaceCreated)
									playVideo(getVideoUrl());
							} else {
								setState(States.PLAYING);
								startQuote();
								if (!mPlayer.isPlaying()) {
									mPlayer.removeCallbacks(onEverySecond);
									mPlayer.start();
									mPlayer.post(onEverySecond);
								}
							}

						}
					}
				});

		quoteListView.setAdapter(quoteAdapter);
		QuotesFetcher fetchQuotes = new QuotesFetcher(); 
		fetchQuotes.execute(0);
	}

	/**
	 * Requests page 1 and advances currentPage to 2 before the adapter exists; the page is added
	 * in onPostExecute on the main thread, after this method returns. The comment field stays
	 * unfocusable until then, so a tap goes to commentEditListener.
	 */
	private void initCommentsList() {

		currentPage = 1;
		comments = new ArrayList<Comment>(0);
		CommentsFetcher fetchComments = new CommentsFetcher();
		fetchComments.execute(currentPage, itemsCount,
				mMovie.id);
		currentPage++;

		commentsAdapter = new CommentArrayAdapter(this, 0, comments);

		commentsListView = (ListView) findViewById(R.id.commentsList);
		commentsListView.setAdapter(commentsAdapter);
		commentsListView.setOnItemClickListener(itemClickListener);
		commentsListView.setOnScrollListener(scrollComment);

		commentFooter = getLayoutInflater().inflate(
				R.layout.movie_list_footer, null);
		commentFooter.setClickable(false);
		commentsListView.addFooterView(commentFooter);
		commentsListView.refreshDrawableState();

		EditText commentText = (EditText) findViewById(R.id.movieTextComment);
		commentText.setFocusable(false);
		commentText.setFocusableInTouchMode(false);
		commentText.setOnClickListener(commentEditListener);
	}

	/**
	 * Resets paging to the initial state for the new movie. A new comments list means any request
	 * still running for the previous movie fails CommentsFetcher's identity check and drops its
	 * page.
	 */
	private void reFillCommentList() {
		currentPage = 1;
		previousTotal = itemsCount + 1;

		comments = new ArrayList<Comment>(0);
		isNextPage = false;
		loading = false;

		commentsAdapter = new CommentArrayAdapter(this, 0, comments);
		commentsAdapter.notifyDataSetChanged();

		commentsListView = (ListView) findViewById(R.id.commentsList);
		commentsListView.setAdapter(commentsAdapter);
		commentsListView.setOnItemClickListener(itemClickListener);
		commentsListView.setOnScrollListener(scrollComment);
		if (comments.isEmpty()) {
			commentFooter.setVisibility(View.INVISIBLE);
			commentFooter.setPadding(0, -30, 0, 0);
		} else {
			commentFooter.setVisibility(View.VISIBLE);
		}

		commentFooter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		commentsListView.refreshDrawableState();

		CommentsFetcher fetchComments = new CommentsFetcher();
		fetchComments.execute(currentPage, itemsCount,
				mMovie.id);
		currentPage++;
	}

	/**
	 * Picking a row stops the current playback and both clocks, switches movie, then reloads the
	 * quotes and comments for it.
	 */
	private void initPlaylistList() {
		playlistMovieAdapter = new MovieArrayAdapter(this, 0, mMovieList);

		playlistsListView = (ListView) findViewById(R.id.tabPlListView);
		playlistsListView.setAdapter(playlistMovieAdapter);
		playlistsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mPlayer.removeCallbacks(onEverySecond);
						mPlayer.removeCallbacks(onEveryAdSecond);
						mPlayer.stopPlayback();
						mMovie = mMovieList.get(position);
						doChangeMovie();
						videoQuotes.clear();
						initQuotesList();
						reFillCommentList();
					}
				});
		playlistsListView.refreshDrawableState();

		// Index 2 is the playlist tab, the third added.
		tabHost.setCurrentTab(2);
	}

	/**
	 * Resolves the link in the background with FetchSignUrl, which plays the result.
	 */
	public void fetchExplicitLink(String signLink) {
		new FetchSignUrl().execute(signLink);
	}

	/**
	 * With "pl_id", loads that playlist's movies into a new mMovieList, switches to PLAY_LIST and
	 * starts with the first entry. Otherwise the movie comes from EXTRA_MOVIE and the list stays
	 * empty.
	 */
	private Movie getMovieFromIntent(Intent intent) {
		if (intent.hasExtra("pl_id")) {
			playlistId = intent.getIntExtra("pl_id", 0);
			playlistName = intent.getStringExtra("pl_name");
			mMovieList = new ArrayList<Movie>(0);
			ActionsWithDB.getMoviesList(getContentResolver(), playlistId,
					mMovieList);
			currentType = VideoTypes.PLAY_LIST;
			return mMovieList.get(0);
		} else
			return intent.getParcelableExtra(EXTRA_MOVIE);

	}

	/**
	 * The playlist dialog is created once and shown again later. Before each showing, the
	 * empty-list header is removed once playlists exist, and the adapter is rebuilt from the
	 * current playlists.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case ACTION_PLAYLIST_DLG:

			if (headerDialogView != null && !playlists.isEmpty()) {
				playlistsListViewDialog.removeHeaderView(headerDialogView);
				headerDialogView = null;
			}
			playlistsListViewDialog.setAdapter(new AddToPlaylistArrayAdapter(
					context, 0, playlists));

			break;
		}
	}

	/**
	 * Builds each dialog on its first request. The playlist picker and the name dialog call each
	 * other, and the name dialog reloads playlists so the picker lists a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alertDialog;
		switch (id) {
		case RATING_DIALOG:
			return rating.getDialog();
		case ENTER_COMMENT_DLG:
			View entrance = LayoutInflater.from(this.getBaseContext()).inflate(
					R.layout.edit_comment_dlg, null);
			final EditText text = (EditText) entrance
					.findViewById(R.id.comment_text_dlg);
			Button sendCommentButton = (Button) entrance
					.findViewById(R.id.send_comment_btn_dlg);
			sendCommentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					userComment = text.getText().toString();
					text.setText("");
					// Comments shorter than 5 characters are rejected; "ok" shows the toast and
					// sends nothing.
					if (userComment.length() < 5)
						Toast.makeText(getBaseContext(), "Слишком мало букв",
								Toast.LENGTH_LONG).show();
					else {
						new SendComment().execute();
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
					dismissDialog(ENTER_COMMENT_DLG);
				}
			});

			Button cancelCommentButton = (Button) entrance
					.findViewById(R.id.cancel_comment_btn_dlg);
			cancelCommentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
					dismissDialog(ENTER_COMMENT_DLG);
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(entrance);
			alertDialog = builder.create();
			alertDialog.setTitle("Ваше мнение");
			alertDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							text.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(text,
									InputMethodManager.SHOW_IMPLICIT);
						}
					});
			break;
		case ENTER_PL_INFO:
			View plInfoLayout = LayoutInflater.from(this.getBaseContext())
					.inflate(R.layout.pl_edit_dlg, null);
			final EditText plNameText = (EditText) plInfoLayout
					.findViewById(R.id.pl_name_text_dlg);
			Button createPlButton = (Button) plInfoLayout
					.findViewById(R.id.send_pl_info_btn_dlg);
			createPlButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String plDesc = "";
					String plName = plNameText.getText().toString();
					plNameText.setText("");
					plName = plName.trim();
					if (plName == null || plName.equals("")) {// Не ввели имя.
						Toast.makeText(context, "Вы ничего не ввели!",
								Toast.LENGTH_LONG).show();
					} else {
						// Inserts a playlist with the trimmed name and an empty description.
						ContentValues values = new ContentValues();
						values.put("pl_name", plName);
						values.put("pl_description", plDesc); // Описание
																// к плейлисту
																// не задаётся
						ContentResolver content = getContentResolver();
						content.insert(Videomore.PlaylistsColumns.CONTENT_URI, values);
					}
					// Reloaded even after a rejected name, so the picker shown next reflects the
					// database.
					playlists = new ArrayList<PlaylistsActivity.PlaylistItem>(0);
					ActionsWithDB.fetchPlaylists(getContentResolver(),
							playlists);
					playlistsListViewDialog.setAdapter(new PlaylistArrayAdapter(
							context, 0, playlists));
					showDialog(ACTION_PLAYLIST_DLG);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(plNameText.getWindowToken(), 0);
					dismissDialog(ENTER_PL_INFO);
				}
			});

			Button hideDialogButton = (Button) plInfoLayout
					.findViewById(R.id.cancel_pl_info_btn_dlg);
			hideDialogButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(plNameText.getWindowToken(), 0);
					dismissDialog(ENTER_PL_INFO);
				}
			});

			AlertDialog.Builder plBuilder = new AlertDialog.Builder(this);
			plBuilder.setView(plInfoLayout);
			alertDialog = plBuilder.create();
			alertDialog.setTitle("Название плейлиста");
			alertDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							plNameText.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(plNameText,
									InputMethodManager.SHOW_IMPLICIT);
						}
					});

			break;

		case ACTION_PLAYLIST_DLG:
			View actionLayout = LayoutInflater.from(this.getBaseContext())
					.inflate(R.layout.manage_playlist_dlg, null);

			// Playlists are read when the dialog is created; onPrepareDialog refreshes the adapter
			// on later showings.
			playlists = new ArrayList<PlaylistsActivity.PlaylistItem>(0);
			ActionsWithDB.fetchPlaylists(getContentResolver(), playlists);

			playlistsListViewDialog = (ListView) actionLayout
					.findViewById(R.id.select_pl_for_add);

			if (playlists.isEmpty()) {// Если список пуст, добавляем
										// поясняющую запись сверху
				headerDialogView = new TextView(context);
				headerDialogView.setPadding(10, 0, 10, 5);
				headerDialogView
						.setText("Список плейлистов пуст, чтобы создать плейлист, воспользуйтесь кнопкой \"Добавить\"");
				headerDialogView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

				playlistsListViewDialog.addHeaderView(headerDialogView);
			}
			playlistsListViewDialog.setAdapter(new AddToPlaylistArrayAdapter(
					context, 0, playlists));
			playlistsListViewDialog
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Adds the current movie's id to the chosen playlist.
							ActionsWithDB.addMovieToPlaylist(
									getContentResolver(), mMovie.id,
									playlists.get(position).get_id());
							dismissDialog(ACTION_PLAYLIST_DLG);
						}
					});

			Button createPl = (Button) actionLayout
					.findViewById(R.id.create_new_pl);
			createPl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(ACTION_PLAYLIST_DLG);
					showDialog(ENTER_PL_INFO);
				}
			});

			Button backPl = (Button) actionLayout
					.findViewById(R.id.cancel_manage_pl);
			backPl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(ACTION_PLAYLIST_DLG);
				}
			});

			AlertDialog.Builder managePlBuilder = new AlertDialog.Builder(this);
			managePlBuilder.setView(actionLayout);
			alertDialog = managePlBuilder.create();
			alertDialog.setTitle("Добавить в плейлист");
			alertDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {

						}
					});

			break;
		default:
			alertDialog = null;
			break;
		}
		return alertDialog;
	}

	/**
	 * Static helpers that read and write playlists through the content resolver.
	 */
	private static class ActionsWithDB {

		protected static void addMovieToPlaylist(ContentResolver resolver,
				int movieId, int playlistId) {
			if (playlistId != -1) {
				ContentValues values = new ContentValues();
				values.put("pl_id", playlistId);
				values.put("movie_id", movieId);
				resolver.insert(
						Uri.withAppendedPath(Videomore.PlContentColumns.CONTENT_URI,
								Integer.toString(playlistId)), values);
			}
		}

		/**
		 * Collects each movie_id of the playlist into "id, id, ", trims the last separator and
		 * wraps it in parentheses: ids 7 and 12 give "(7, 12)". That string is the selection for
		 * the movies query, and each row is added to mMovieList. An empty playlist adds nothing.
		 */
		protected static void getMoviesList(ContentResolver content,
				int playlistId, ArrayList<Movie> mMovieList) {

			String moviesForInExpr = "";

			Cursor moviesCursor = content.query(Uri.withAppendedPath(
					Videomore.PlaylistsColumns.CONTENT_URI, Integer.toString(playlistId)),
					null, null, null, null);

			if (moviesCursor.moveToFirst()) {

				while (moviesCursor.isAfterLast() == false) {

					moviesForInExpr = moviesForInExpr
							+ Integer.toString(moviesCursor
									.getInt(moviesCursor
											.getColumnIndex("movie_id")))
							+ ", ";
					moviesCursor.moveToNext();
				}
				moviesForInExpr = "("
						+ moviesForInExpr.substring(0,
								moviesForInExpr.length() - 2) + ")";
				Cursor movieObjects = content.query(Videomore.MovieColumns.CONTENT_URI,
						null, moviesForInExpr, null, null);
				Movie movie;
				while (movieObjects.moveToNext()) {
					movie = Movie.valueOf(movieObjects);
					mMovieList.add(movie);
				}

				movieObjects.close();

			}
			moviesCursor.close();

		}

		/**
		 * Counts the playlist's rows by stepping the cursor.
		 */
		public static int getMoviesCount(int listId, ContentResolver content) {
			int moviesCount = 0;
			Cursor moviesCursor = content.query(Uri.withAppendedPath(
					Videomore.PlaylistsColumns.CONTENT_URI, Integer.toString(listId)),
					null, null, null, null);
			if (moviesCursor.moveToFirst()) {
				while (moviesCursor.isAfterLast() == false) {
					moviesCount++;
					moviesCursor.moveToNext();
				}
			}
			moviesCursor.close();
			return moviesCount;
		}

		/**
		 * Функция заносит все плейлисты из базы в список
		 * 
		 * @param content
		 *            - указатель на БД
		 * @param playlist
		 *            - итоговый массив.
		 */
		protected static boolean fetchPlaylists(ContentResolver content,
				ArrayList<PlaylistsActivity.PlaylistItem> playlist) {

			Cursor cursor = content.query(Videomore.PlaylistsColumns.CONTENT_URI, null,
					null, null, null);

			if (cursor.moveToFirst()) {

				int _id;
				String name, description;
				PlaylistsActivity.PlaylistItem item;
				while (cursor.isAfterLast() == false) {
					_id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					name = cursor.getString(cursor
							.getColumnIndex("pl_name"));
					description = cursor
							.getString(cursor
									.getColumnIndex("pl_description"));

					item = PlaylistsActivity.PlaylistItem.getItem(_id, name, description,
							getMoviesCount(_id, content));

					playlist.add(item);

					cursor.moveToNext();
				}
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}

		}
	}

	/**
	 * Shows a cancelable progress dialog while the link resolves; cancelling finishes the
	 * activity. A non-empty result is played as the new URL in PREPARING.
	 */
	private class FetchSignUrl extends AsyncTask<String, Void, String> {

		private ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(String... params) {

			return InfoProvider.fetchSignLinkBody(params[0]);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(MovieActivity.this,
					"Неправильная ссылка", "Подождите, исправляем", true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();

						}
					});

		}

		@Override
		protected void onPostExecute(String signLinkBody) {
			if (!TextUtils.isEmpty(signLinkBody)) {
				setState(States.PREPARING);
				playVideo(signLinkBody);
				mProgressDialog.dismiss();
			}

		}

	}

	/**
	 * Parameters are page number, page size and movie id, in that order.
	 */
	private class CommentsFetcher extends AsyncTask<Integer, Void, Void> {
		private ArrayList<Comment> newComments;
		// The list this page is for. Another movie gets a new list, and a late page is dropped.
		private final ArrayList<Comment> commentsList = comments;

		@Override
		protected Void doInBackground(Integer... params) {
			newComments = mInfo.fetchComments(MovieActivity.this, params[0],
					params[1], params[2]);
			// Page 1 unlocks the comment field tap once it has arrived.
			if (params[0] <= 1)
				isFirstCommentsLoaded = true;
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			if (commentsList != comments)
				return;
			EditText commentEdit = (EditText) findViewById(R.id.movieTextComment);
			commentEdit.setFocusable(true);
			commentEdit.setFocusableInTouchMode(true);
			commentEdit.requestFocus();

			for (Comment comment : newComments) {
				comments.add(comment);
			}

			// A multiple of the page size means another page may exist: 20 comments keeps paging,
			// while 23 hides the footer and stops requests.
			if (comments.size() % itemsCount != 0) {
				commentFooter.setVisibility(View.GONE);
				isNextPage = false;
			} else {
				isNextPage = true;
			}
			commentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches the account's auth token with the blocking call, which is why this runs in the
	 * background. isSent stays false when any step throws, and the user then gets a failure toast.
	 */
	private class SendComment extends AsyncTask<Integer, Void, Void> {
		private ProgressDialog mProgressDialog;
		private boolean isSent = false;

		@Override
		protected Void doInBackground(Integer... params) {
				AuthorizedHttpClient client;

				if (userComment.length() != 0) {
					Account account = ((VideomoreApp) getApplication()).getAccount();
					AccountManager mAccountManager = AccountManager
							.get(context);
					client = ((VideomoreApp) getApplication())
							.getVideomoreHttpClient();

					try {
						isSent = mInfo.sendComment(MovieActivity.this, userComment,
								mMovie.id,
								account.name,
								mAccountManager.blockingGetAuthToken(account,
										Constants.AUTHTOKEN_TYPE, true),
								comments, client);
					} catch (OperationCanceledException e) {
						e.printStackTrace();
					} catch (AuthenticatorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}


			return null;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(MovieActivity.this,
					"Отправка", "Подождите немного", true);
		}

		@Override
		protected void onPostExecute(Void result) {
			commentsAdapter.notifyDataSetChanged();
			mProgressDialog.dismiss();
			dismissDialog(ENTER_COMMENT_DLG);
			if (!isSent)
				Toast.makeText(getApplicationContext(), "Не удалось отправить комментарий",
						Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Loads the current movie's quotes and appends them to videoQuotes.
	 */
	private class QuotesFetcher extends AsyncTask<Integer, Void, Void> {

		private ArrayList<VideoQuote> newVideoQuotes;
		// The adapter these quotes are for. Another movie gets a new one, and late quotes are
		// dropped.
		private final QuoteArrayAdapter adapter = quoteAdapter;

		@Override
		protected Void doInBackground(Integer... params) {
			newVideoQuotes = mInfo.fetchQuotes(context, mMovie.id);
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			if (adapter != quoteAdapter)
				return;
			for (VideoQuote quote : newVideoQuotes)
				videoQuotes.add(quote);

			quoteAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Needs mMovie set, since it fills in the title, description and favorite state.
	 */
	private void setupUI() {

		setupFavoriteButton();

		mPauseIcon = (ImageView) findViewById(R.id.pause_icon);
		bnQuality = (ToggleButton) findViewById(R.id.bn_quality);
		bnQuality.setOnClickListener(onQuality);
		bnRePlay = (ImageButton) findViewById(R.id.replay);
		bnRePlay.setOnClickListener(onBnRePlayClick);

		mBottomPanel = findViewById(R.id.bottomPanel);

		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mTimeText = (TextView) findViewById(R.id.textTime);

		mDurationText = (TextView) findViewById(R.id.textDuration);

		movieTitle = (TextView) findViewById(R.id.movieTitle);
		movieTitle.setText(mMovie.title);
		movieDescription = (TextView) findViewById(R.id.movieDescription);
		movieDescription.setText(mMovie.description);

		mBuffering = (ProgressBar) findViewById(R.id.buffering);
		stopAdButton = (ImageButton) findViewById(R.id.closeAd);
	}

	/**
	 * Every state change goes through here so the controls always match mState.
	 */
	private void setState(States state) {
		mState = state;
		updateUI();
	}

	private void showViewIfNeeded(View view) {
		if (view.getVisibility() != View.VISIBLE)
			view.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding uses GONE, so hidden controls take no layout space.
	 */
	private void hideViewIfNeeded(View view) {
		if (view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
	}

	/**
	 * The buffering spinner shows in PREPARING, INITIAL, AD_INITIAL and AD_PREPARING. The replay
	 * button shows only in STOPPED and the pause icon only in PAUSED. The close-ad button is
	 * hidden in every state, and only onEveryAdSecond reveals it.
	 */
	private void updateUI() {
		switch (mState) {
		case PREPARING:
			hideViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			showViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case PLAYING:
			hideViewIfNeeded(bnRePlay);
			if (!isGoogleTV)
				showViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			showViewIfNeeded(mBottomPanel);
			hideViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case INITIAL:
			hideViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			showViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case PAUSED:
			hideViewIfNeeded(bnRePlay);
			if (!isGoogleTV)
				showViewIfNeeded(bnQuality);
			showViewIfNeeded(mPauseIcon);
			showViewIfNeeded(mBottomPanel);
			hideViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case STOPPED:
			showViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			hideViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case AD_INITIAL:
			hideViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			showViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case AD_PREPARING:
			hideViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			showViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		case AD_PLAYING:
			hideViewIfNeeded(bnRePlay);
			hideViewIfNeeded(bnQuality);
			hideViewIfNeeded(mPauseIcon);
			hideViewIfNeeded(mBottomPanel);
			hideViewIfNeeded(mBuffering);
			hideViewIfNeeded(stopAdButton);
			break;
		}
	}

	/**
	 * The button's checked state after the toggle decides whether the movie is saved to or removed
	 * from favorites.
	 */
	private void setupFavoriteButton() {
		final ToggleButton btnFavorite = (ToggleButton) findViewById(R.id.btn_favorite);
		final ContentResolver resolver = getContentResolver();
		if (mMovie.isFavorite(resolver)) {
			btnFavorite.setChecked(true);
		}
		btnFavorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnFavorite.isChecked()) {
					Toast.makeText(getApplicationContext(),
							"Видео \"" + mMovie.title
									+ "\" добавлено в избранное",
							Toast.LENGTH_SHORT).show();
					mMovie.saveToFavorites(resolver);
				} else {
					Toast.makeText(getApplicationContext(),
							"Видео \"" + mMovie.title
									+ "\" удалено из избранного",
							Toast.LENGTH_SHORT).show();
					mMovie.deleteFromFavorites(resolver);
				}
			}
		});
	}

	/**
	 * In landscape, hiding asks for low profile and hidden navigation from API 14. From API 16 the
	 * layout also stays stable and fullscreen, so the video does not resize as the bars come and
	 * go. Portrait clears all flags and the controller padding.
	 */
	public void setNavigationVisibility(boolean navVisible) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int visWindow = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (!navVisible)
					visWindow = visWindow | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				visWindow = visWindow | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !navVisible)
				visWindow = visWindow | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getWindow().getDecorView().setSystemUiVisibility(visWindow);

		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mPlayerController.setPadding(0, 0, 0, 0);
				int visWindow = 0;
				getWindow().getDecorView().setSystemUiVisibility(visWindow);
			}
		}

	}

	/**
	 * Moves to the next movie in the list and reloads its comments. At the last movie, or with no
	 * list, nothing changes: 2 of 5 goes to 3, and 4 of 5 stays.
	 */
	@Override
	public void onSwipeLeft() {
		int iIndex = mMovieList.indexOf(mMovie);
		iIndex++;
		if (iIndex < mMovieList.size()) {
			mMovie = mMovieList.get(iIndex);
			doChangeMovie();
			reFillCommentList();
		} else {
			iIndex = mMovieList.size() - 1;
		}
	}

	/**
	 * Moves to the previous movie. At the first movie the index becomes -1 and nothing changes.
	 */
	@Override
	public void onSwipeRight() {
		int iIndex = mMovieList.indexOf(mMovie);
		iIndex--;
		if (iIndex >= 0) {
			mMovie = mMovieList.get(iIndex);
			doChangeMovie();
			reFillCommentList();
		}
	}

	/**
	 * Loads the ad for the current type in the background and starts it, or continues the content,
	 * in onPostExecute. Only a single movie loads ads; for other types isExistAd stays false.
	 */
	private class AdFetcher extends AsyncTask<Integer, Void, Void> {

		private boolean isExistAd = false;

		@Override
		protected void onPreExecute() {
			// Only a pre-roll shows the waiting state. Other ad types load while the content plays
			// or is paused.
			if ((currentType == VideoTypes.USUAL)
					&& adManager.getCurrentAdType() == AdManager.AdTypes.PRE_ROLL)
				setState(States.AD_INITIAL);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (currentType == VideoTypes.USUAL)
				isExistAd = adManager.loadAd();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			synchronized (adFetcher) {
				if (currentType == VideoTypes.USUAL) { // Если во время загрузки
														// рекламы поставили
														// quote,конечно все
														// отменяется
					if (adManager.getCurrentAdType() == AdManager.AdTypes.PRE_ROLL) {
						// A pre-roll plays the ad when one has a video link, and otherwise the
						// content from its saved position.
						mPlayer.stopPlayback();
						if (isExistAd
								&& adManager.getAd() != null
								&& adManager.getAd().getVideoLink() != null) {
							setState(States.AD_PREPARING);
							if (surfaceCreated)
								playVideo(adManager.getAd().getVideoLink());
						} else {
							setState(States.PREPARING);
							if (surfaceCreated)
								playVideo(getVideoUrl());
						}

					}

					if (adManager.getCurrentAdType() == AdManager.AdTypes.MID_ROLL) {

						if (isExistAd
								&& adManager.getAd() != null
								&& adManager.getAd().getVideoLink() != null) {

							// A mid-roll loaded ahead of its point does nothing here;
							// accurateMillisecondsMidRoll starts it. This branch acts only when the
							// content is already paused and waiting for this fetch.
							if (isNeedShowMidRollNow) {

								mMovie.saveToHistory(getContentResolver(),
										mPlayer.getCurrentPosition());
								mPlayer.removeCallbacks(onEverySecond);
								mPlayer.stopPlayback();
								setState(States.AD_PREPARING);
								if (surfaceCreated)
									playVideo(adManager.getAd().getVideoLink());

								adManager.setWatchedMidRoll(adManager
										.getCurrentMidRollPoint());
								isNeedShowMidRollNow = false;
							}

						} else {

							// No ad arrived for a waiting mid-roll. The paused content resumes
							// with its tick loop, and the point is still marked watched so it is
							// not retried.
							if (isNeedShowMidRollNow) {
								setState(States.PLAYING);
								mPlayer.start();
								mPlayer.post(onEverySecond);
								adManager.setWatchedMidRoll(adManager
										.getCurrentMidRollPoint());
								isNeedShowMidRollNow = false;
							}
						}
					}
					
					// The state is already PLAYING, set by onTap. With an ad, the player stops for
					// it; without one, the content resumes in place or reloads, by the same 1000
					// ms rule as onTap.
					if (adManager.getCurrentAdType() == AdManager.AdTypes.PAUSE_ROLL) {

						if (isExistAd
								&& adManager.getAd() != null
								&& adManager.getAd().getVideoLink() != null) {
							mPlayer.stopPlayback();
							setState(States.AD_PREPARING);
							if (surfaceCreated)
								playVideo(adManager.getAd().getVideoLink());

						} else {

							// Берем сохраненную позицию контента, на которой
							// встали на паузу, и стартуем заново
							int initialPosition = mMovie
									.getPosition(getContentResolver());
							if (initialPosition >= mPlayer
									.getCurrentPosition() - 1000
									&& initialPosition <= mPlayer
											.getCurrentPosition() + 1000) {
								lastActionTime = SystemClock.elapsedRealtime();
								mPlayer.start();
								mPlayer.post(onEverySecond);
								
								Statistics.sendGoogleOnStartStat(MovieActivity.this, mMovie);
							} else {
								setState(States.PREPARING);
								if (surfaceCreated)
									playVideo(getVideoUrl());
							}

						}
					}

					// A post-roll plays the ad when there is one; otherwise the player stops and
					// shows the replay button.
					if (adManager.getCurrentAdType() == AdManager.AdTypes.POST_ROLL) {
						mPlayer.stopPlayback();
						if (isExistAd
								&& adManager.getAd() != null
								&& adManager.getAd().getVideoLink() != null) {
							setState(States.AD_PREPARING);
							if (surfaceCreated)
								playVideo(adManager.getAd().getVideoLink());
						} else {
							setState(States.STOPPED);
						}

					}
				}

			}
		}
	}

	/**
	 * Splits milliseconds into h:mm:ss, with the hours not padded. Example: 3725000 ms is 3725 s,
	 * 62 min and 1 h, which leaves 5 s and 2 min, giving "1:02:05".
	 */
	public String formatTime(long millis) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds = seconds % 60;
		minutes = minutes % 60;
		hours = hours % 60;
		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		String hoursD = String.valueOf(hours);

		if (seconds < 10)
			secondsD = "0" + seconds;
		if (minutes < 10)
			minutesD = "0" + minutes;
		return hoursD + ":" + minutesD + ":" + secondsD;


	}

	// Системе не хватает памяти
	@Override
	public void onLowMemory() {
		// Only logs the low-memory event.
		Log.e("STATUS","Low memory");
	}
}
