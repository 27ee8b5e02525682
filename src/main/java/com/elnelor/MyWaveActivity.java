/*
 * Shows a paged feed of WaveMessage items and lets a signed-in user post to it. onCreate starts a
 * WaveItemsFetcher for page 1 and attaches a loading footer. onScroll moves currentPage forward
 * once the list has grown, then starts the next fetch when the user nears the end; the loading and
 * isNextPage flags, set by the fetcher's onPostExecute, gate that fetch. Tapping the input field
 * opens the message dialog for a signed-in user and the sign-in screen otherwise. The dialog's
 * send button runs SendWaveMsg, which hands waveItemsList to InfoProvider.sendWaveMsg and then
 * refreshes the adapter. waveItemsList is shared by the adapter and both tasks.
 */
package com.elnelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elnelor.sync.AuthenticatorActivity;
import com.elnelor.utils.AuthorizedHttpClient;

import java.io.IOException;
import java.util.ArrayList;

public class MyWaveActivity extends VideomoreActivity implements AbsListView.OnScrollListener {
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the dialog for it.
	 */
	private final int ENTER_WAVE_MSG_DLG = 10013;
	private InfoProvider mInfo;
	/**
	 * The same list object is given to the adapter in onCreate, so appending to it and calling
	 * notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<WaveMessage> waveItemsList = new ArrayList<WaveMessage>(0);	
	private WaveArrayAdapter adapter;
	private View downloadProgress;
	private EditText editWMessage;
	private EditText text;
	private Context context;
	ListView waveList = null;
	private String userWaveMsg = "";
	/**
	 * Starts false, so scrolling starts no fetch until the first page has arrived and set it.
	 */
	private boolean isNextPage = false;
	/**
	 * Page 1 is fetched in onCreate; onScroll increments this only after a load has made the list
	 * longer.
	 */
	private int currentPage = 1;
	private int itemsCount = 10;
	/**
	 * With itemsCount 10 this is 5: the next page is requested once the last visible row is within
	 * 5 rows of the end.
	 */
	private final int halfOfItemsCount = itemsCount / 2;
	
	// The total number of items in the dataset after the last load; the loading footer is the one
	// item before the first page arrives.
    private int previousTotal = 1;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
		
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_wave_activity);

		downloadProgress = getLayoutInflater().inflate(R.layout.movie_list_footer, null);
		context = getBaseContext();
		mInfo = new InfoProvider();
		
		// The fetch touches waveList and adapter, which are assigned later in this method; that
		// works because onPostExecute runs on the main thread, after onCreate returns.
		new WaveItemsFetcher().execute(currentPage);
		editWMessage = (EditText)findViewById(R.id.goIntoWave);
		editWMessage.setHint("Влиться в волну");
		
		editWMessage.setOnClickListener(new BlockListener());
		
		waveList = (ListView)findViewById(R.id.waveList);
		waveList.setOnScrollListener(this);
		adapter = new WaveArrayAdapter(this, 0, waveItemsList);
		// The footer is added before setAdapter, an order older Android versions require.
		waveList.addFooterView(downloadProgress);
		waveList.setAdapter(adapter);
		
		// Keeps the keyboard hidden on entry even though the screen holds an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
    }
    /**
     * onCreateDialog runs once per id and the dialog is then reused, so text and the listeners
     * built here serve every later showDialog call.
     */
    @SuppressLint("NewApi") @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
    	case ENTER_WAVE_MSG_DLG:
    		LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
    		View layout = inflater.inflate(R.layout.edit_comment_dlg, (ViewGroup)findViewById(R.id.edit_comment_root));
    		
    		text = (EditText)layout.findViewById(R.id.comment_text_dlg);
    		text.setHint("Написать");
    		Button sendButton = (Button)layout.findViewById(R.id.send_comment_btn_dlg);
    		sendButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The field is cleared before the check, so the input is kept only in
    				// userWaveMsg; for example, "  hi " is sent as "hi", while blank input only
    				// shows a toast and leaves the dialog open.
    				userWaveMsg = text.getText().toString();
    				text.setText("");
    				userWaveMsg = userWaveMsg.trim();
    				if ((userWaveMsg != null) && (!userWaveMsg.equals(""))) {
    					// Отправим сообщение на сервер
    					new SendWaveMsg().execute();
    				}
    				else {
    					Toast.makeText(context, "Вы ничего не ввели!", Toast.LENGTH_LONG).show();
    				}
    			}
    		});
    		Button cancelButton = (Button)layout.findViewById(R.id.cancel_comment_btn_dlg);
    		cancelButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dismissDialog(ENTER_WAVE_MSG_DLG);
    			}
    		});
    		
    		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
    		builder.setView(layout);
			
			dialog = builder.create();
			dialog.setTitle("Влиться в волну");
			// Focus and the keyboard are requested on show and released on dismiss, since the
			// activity starts with input hidden.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					text.requestFocus();
					InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        mgr.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);					
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getApplicationWindowToken(), 0);					
				}
			});
    		break;
    	}
    	return dialog;
    }
    /**
     * onPreExecute shows a progress dialog and closes the input dialog. The send happens in the
     * background. onPostExecute refreshes the list and, on failure, puts the message back in the
     * field.
     */
    private class SendWaveMsg extends AsyncTask<Integer, Void, Void> {
    	private ProgressDialog mProgressDialog;
    	private boolean isSent = false;
    	
    	@Override
    	protected void onPreExecute() {
    		// Покажем диалог загрузки
    		mProgressDialog = ProgressDialog.show(MyWaveActivity.this, "Отправка", "Подождите немного", true);
    		// Закрываем предыдущий диалог
    		dismissDialog(ENTER_WAVE_MSG_DLG);
    	}
		@Override
		protected Void doInBackground(Integer... params) {
			// The account is not null-checked here because the dialog opens only through
			// BlockListener after an account check.
			if (userWaveMsg.length() != 0) {					
				Account account = ((VideomoreApp)getApplication()).getAccount();
				AccountManager am = AccountManager.get(context);
				AuthorizedHttpClient client = ((VideomoreApp)getApplication()).getVideomoreHttpClient();
				try {
					// blockingGetAuthToken blocks, which is why it runs here off the main thread;
					// any of the caught exceptions leaves isSent false, so onPostExecute restores
					// the text.
					isSent = mInfo.sendWaveMsg(MyWaveActivity.this, userWaveMsg, account.name,
							am.blockingGetAuthToken(account, Constants.AUTHTOKEN_TYPE, true), 
							waveItemsList, client);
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
    	protected void onPostExecute(Void result) {
    		// Уведомим adapter об изменении данных
    		adapter.notifyDataSetChanged();
    		// Закроем диалог
    		mProgressDialog.dismiss();
    		// A message the server did not take goes back into the field to be sent again.
    		if (!isSent) {
    			text.setText(userWaveMsg);
    			Toast.makeText(context, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
	private class WaveItemsFetcher extends AsyncTask<Integer, Void, Void> {
		/**
		 * List size taken on the main thread before the fetch; onPostExecute compares against it
		 * to count how many items the page added.
		 */
		private int sizes;
		private ArrayList<WaveMessage> newMyWaveItems;
		@Override
		protected Void doInBackground(Integer... params) {
			Account account = ((VideomoreApp)getApplication()).getAccount();
			// Signed out, there is no feed: the same as an empty page.
			if (account == null) {
				newMyWaveItems = new ArrayList<WaveMessage>(0);
				return null;
			}
			AccountManager am = AccountManager.get(context);
			AuthorizedHttpClient client = ((VideomoreApp)getApplication()).getVideomoreHttpClient();
			try {
				// Only params[0], the page number, is passed on. Any failure leaves newMyWaveItems
				// null.
				newMyWaveItems = mInfo.fetchWaveMsg(MyWaveActivity.this, params[0], account.name, 
                    am.blockingGetAuthToken(account, Constants.AUTHTOKEN_TYPE, true), client);
				
			} catch (OperationCanceledException e) {
			} catch (AuthenticatorException e) {
			} catch (IOException e) {
			}
			return null;
		}
    	@Override
    	protected void onPreExecute() {
    		sizes = waveItemsList.size();
    	}		
		@Override
		protected void onPostExecute(Void result) {
			if (newMyWaveItems != null) {
				for (WaveMessage item : newMyWaveItems) {
					waveItemsList.add(item);
				}
			}
			// A failed fetch keeps the footer, and the next scroll asks for the same page again.
			// An empty page ends paging: isNextPage stops onScroll from requesting more and the
			// footer is removed.
			if (newMyWaveItems == null) {
				isNextPage = true;
				// loading is cleared here because the list did not grow, so the growth check in
				// onScroll would never clear it.
				loading = false;
				return;
			} else if (waveItemsList.size() - sizes == 0) {
				isNextPage = false;
				waveList.removeFooterView(downloadProgress);
			}
			else {
				// loading stays true here; the next onScroll sees the larger total, clears it and
				// advances currentPage.
				isNextPage = true;
			}
			adapter.notifyDataSetChanged();
			
		}
	}
	/**
	 * Opens the message dialog when an account exists, otherwise starts AuthenticatorActivity to
	 * sign in.
	 */
	private class BlockListener implements View.OnClickListener {
		public void onClick(View v) {
			if (((VideomoreApp)getApplication()).getAccount() != null) {
				showDialog(ENTER_WAVE_MSG_DLG);
			} else {
				startActivity(new Intent(context, AuthenticatorActivity.class));
			}
		}
		
	}
	/**
	 * Required by OnScrollListener; only onScroll is used.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	/**
	 * Trace: previousTotal starts at 1, counting the footer. After a first page of 10, the total
	 * is 11, so loading clears, previousTotal becomes 11 and currentPage 2. Once firstVisibleItem
	 * + visibleItemCount + 5 >= 11 and isNextPage is true, page 2 is requested.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		 if (loading) {
			 if (totalItemCount > previousTotal) {
				 loading = false;
				 previousTotal = totalItemCount;
				 currentPage++;
			 }
		 }
		 if (!loading && (firstVisibleItem + visibleItemCount + halfOfItemsCount) >= totalItemCount) {
			 if (isNextPage) {
				 // Set before starting the task so later scroll callbacks cannot launch a second
				 // fetch for the same page.
				 loading = true;
				 new WaveItemsFetcher().execute(new Integer[]{currentPage, itemsCount});
			 }
		 }	
	}
}
