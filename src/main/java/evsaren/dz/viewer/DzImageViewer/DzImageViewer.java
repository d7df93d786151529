/*
 * Shows a multi-page document as page images, one page at a time, downloaded over HTTP(S) or
 * decoded from local files. onCreate reads the intent extras and checks the license key by
 * AES-decrypting it and comparing the result with the base URL. It then runs ImageListThread on
 * the thread pool to fetch the page list, and finishHandler queues the first page downloads. Each
 * PageDownloadThread stores its bitmap in imageCache under cacheLock and reports through
 * pageUpdateHandler or mainHandler, where the current page is shown. Navigation moves currentPage
 * and keeps a window of preloadCount pages on each side queued in pendingKeys, moving pages that
 * leave the window into secondCache. currentPage, both caches, needsCacheRefresh, the move flags
 * and statusHelper's error code are shared by the UI thread and the download threads, and ExitTask
 * stops the pool before the activity finishes.
 */
package evsaren.dz.viewer.DzImageViewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.tools.app.base.core.util.Utils;

import app.viewer.ErrorStatus;
import app.viewer.LayoutRes;
import app.viewer.PageNavigationEffect;
import app.viewer.ViewerIdRes;
import app.viewer.ViewerMessageHandler;
import app.zentatia.support.ConvertClient;
import app.zentatia.support.ViewerMarker;
import net.ralmero.TlsSocketFactory;

import evsaren.dz.viewer.DzImageViewer.docuzen.ViewTouchImage;
import evsaren.dz.viewer.DzImageViewer.docuzen.pageflip.PageFlipView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class DzImageViewer extends Activity implements OnCancelListener, ViewerMarker {

    /**
     * Static, so showToast reuses one Toast across calls and instances; a new message replaces the
     * text of the visible toast instead of queueing another one.
     */
    public static Toast sharedToast;

	public static final String logTag = DzImageViewer.class.getSimpleName();

    /**
     * Static reference set to the activity in onCreate; it holds the most recently created
     * instance until another one replaces it.
     */
    public static Context sharedContext = null;

	public LinearLayout titleBar;
	public ImageButton backButton;
	public Button titleText;
	public Button pageText;
	public ImageButton startButton;
	public ImageButton prevButton;
	public ImageButton nextButton;
	public ImageButton endButton;
	public ImageButton ratioButton;

	/**
	 * Built in onCreate from the URL extra, or from an empty string in local view; supplies the
	 * page rows, total, status, server messages and the params and connectLocation that
	 * buildPageUrl and onCreate read.
	 */
	public ConvertClient dataLoader;
	public PageFlipView pageFlipView;
	public ViewTouchImage imageView; // 이미지 뷰어 오브젝트

	/**
	 * Created first in onCreate with this activity; download threads and navigation post numbered
	 * what codes to it (19 and 20 also carry a page in arg1), so it must exist before any thread
	 * starts.
	 */
	public Handler mainHandler;
    public ProgressDialog exitDialog;
	/**
	 * Holds the last error code: 0 is success, 2 is set by failed downloads, 4 by a failed
	 * page-list fetch, and 999 with a server message. Every download thread resets it to 0 at
	 * start, so a handler reads whichever thread wrote last.
	 */
	public ErrorStatus statusHelper;

	/**
	 * Set while evictPreviousPage or evictNextPage is removing an entry; a second call that finds
	 * it set reposts itself to mainHandler instead of evicting.
	 */
	public boolean isEvicting = false;
	/**
	 * Set by curl navigation when the target page is not cached; the next completed download
	 * routes to pageUpdateHandler, which clears the flag and posts what 17 (next) or 18
	 * (previous).
	 */
	public boolean isMovingNext = false;
	public boolean isMovingPrev = false;

	/**
	 * Starts with six threads for ImageListThread and the first downloads; downloadPageRange shuts
	 * it down and replaces it, so any code holding the old reference submits to a dead pool.
	 */
	public ExecutorService threadPool = Executors.newFixedThreadPool(6);

    /**
     * Refreshed from dataLoader.getTotal() in finishHandler and at the start of each navigation.
     */
    public int pageCount = 0;
    /**
     * Zero-based index into pageKeys; it is also read by download threads when they decide whom to
     * notify.
     */
    public int currentPage = 0;
    /**
     * Page before the last navigation; error paths put currentPage back to it when the new page
     * cannot be downloaded.
     */
    public int anchorPage = 0;
    /**
     * Written only when a page flip finishes.
     */
    public int displayedPage = 0;

	public PageNavigationEffect effectMode = PageNavigationEffect.PAGE_NAVIGATION_EFFECT_NONE;

	/**
	 * True when viewMode is "localview" in any case; page keys are then file paths decoded from
	 * disk rather than keys appended to a server URL.
	 */
	public boolean isLocalView = false;
    public String baseUrl = null;
	public String contextUrl = null;
	public String licenseKey = null;

	/**
	 * Width of the prefetch window on each side of the current page and the factor for the pool
	 * size in downloadPageRange; taken from the listCnt extra, default 1.
	 */
	public int preloadCount = 1;
	/**
	 * These UI-level retries of the current page are separate from the three attempts each
	 * PageDownloadThread makes; showPageImage and the error paths reset retryCount to 0.
	 */
	public int retryLimit = 2;
	public int retryCount = 0;
    public int zoomValue = 0;

	/**
	 * Primary page cache keyed by page key; a plain HashMap, so every access goes through
	 * cacheLock. It is emptied whenever a new download window starts.
	 */
	public HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	// 다운로드 쓰레드도 읽고 쓰므로 동기화된 맵을 쓴다.
	public Map<String, Bitmap> secondCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	// 뷰어에서 현재 표시되는 페이지의 문서 키
	public ArrayList<String> pageKeys = new ArrayList<String>();
	/**
	 * Keys scheduled for download in the current window. prefetchBehind adds at the front and
	 * prefetchAhead at the back, each comparing with the current end so the same edge page is not
	 * queued twice in a row.
	 */
	public Deque<String> pendingKeys = new ArrayDeque<String>();

	/**
	 * Set when the UI is waiting for a page; the next download that finds the current page cached,
	 * or ends with an error, sends to pageUpdateHandler and clears it. A download that finds
	 * imageCache empty sets it too.
	 */
	public boolean needsCacheRefresh = false;
	/**
	 * True when the autoHideTime extra is present; showPageImage then restarts
	 * imageView.resetHandler's timer with imageView.durationMs.
	 */
	public boolean autoHide = false;

	// 복호화용 파라미터
	public String ivParam = null;
    /**
     * Value of the URL extra, handed to ConvertClient when not in local view.
     */
    public String requestUrl = "";
	public List<String> localFileList = null;

	public LinearLayout toolBar = null;
	public RelativeLayout titleBarSub = null;
	public ProgressDialog loadingDialog = null;
	public ProgressDialog downloadDialog = null;

    /**
     * Rows from dataLoader; loadPageList turns the "resource" value of each row into a page key in
     * the same order.
     */
    public ArrayList<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
    /**
     * Makes the first page display fit the image and post what 15 after 300 ms exactly once.
     */
    public boolean hideScheduled = false;

    /**
     * Guards imageCache only; secondCache has its own synchronization.
     */
    public Object cacheLock = new Object();

    /**
     * Runs on the UI thread once ImageListThread posts its empty message, and decides whether the
     * viewer continues, starting the first downloads, or shows a message and finishes.
     */
    @SuppressLint("HandlerLeak")
    public Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {

				// A zero error code means the list fetch itself succeeded; the error branch below
				// broadcasts the server status instead.
				if(DzImageViewer.this.statusHelper.getLastError() == 0) {

					if (dataLoader.rows != null && dataLoader.rows.size() > 0)
					{
						// A non-zero loader status ends the activity with a toast before any page
						// is requested.
						final int nStatus = dataLoader.getStatus();
						if (nStatus != 0)
						{
							loadingDialog.dismiss();
                            if(loadingDialog != null) loadingDialog = null;
							if (nStatus == 0 )
							{
								String decode = dataLoader.getMsg();
								Toast.makeText(DzImageViewer.this, decode, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(DzImageViewer.this, statusHelper.getErrorMessage(), Toast.LENGTH_LONG).show();
							}

							DzImageViewer.this.finish();
							return;
						}

						// 페이지 수 불러오기
						pageCount = dataLoader.getTotal();
						// 만약 에러(권한, 조직실패 등..) 발생시 페이지 처리를 하지 않는다.
						if(pageCount > 0) {
							// Only when the document has pages does the first display start: page
							// text, download dialog and the first downloads.
							loadingDialog.dismiss();
							updatePageText();
							// 진행상황 다이얼로그 표시
							showDownloadDialog();

							// 이미지를 미리 가져오는 작업 진행
							int endPage = preloadCount;
							// Limits the first batch to min(preloadCount, pageCount). Example:
							// preloadCount 3 and pageCount 2 give endPage 2, so pages 0 and 1 are
							// queued, page 0 at MAX_PRIORITY and page 1 at default priority.
							if((preloadCount) > pageCount) {
								endPage = pageCount;
							}

							// currentPage is 0 here, and each key is queued in pendingKeys before
							// its thread starts so navigation sees it as pending.
							for(int i=currentPage; i<endPage; i++) {
								pendingKeys.addLast(pageKeys.get(i));
								if ( i == currentPage )
									startPageDownload(pageKeys.get(i), Thread.MAX_PRIORITY);
								else
									startPageDownload(pageKeys.get(i), null);

								Log.d(logTag, "처음 [" + i + "]번째 쓰레드 시작 URL: " + pageKeys.get(i));
							}
						} else {
							loadingDialog.dismiss();
						}
					} else {
						// No rows: the server's msg and status values are shown as "msg (status)"
						// and the activity ends.
						String message = dataLoader.result.get("msg") + " (" + dataLoader.result.get("status") + ")";
						Toast.makeText(DzImageViewer.this, message, Toast.LENGTH_SHORT).show();
						loadingDialog.dismiss();
						DzImageViewer.this.finish();
					}
				} else { // 여기서 에러 메세지 내용을 처리한다.
					// Sends the server status code and message as a local "HISStatus" broadcast so
					// receivers in the same app can react before the activity finishes.
					String statusCode = dataLoader.result.get("status");
					String statusMessage = dataLoader.result.get("msg");
					Intent intent = new Intent("HISStatus");

					intent.putExtra("statusCode", statusCode);
					intent.putExtra("statusMessage", statusMessage);

					LocalBroadcastManager.getInstance(DzImageViewer.this).sendBroadcast(intent);

					Toast.makeText(DzImageViewer.this,dataLoader.result.get("msg"), Toast.LENGTH_SHORT).show();
					loadingDialog.dismiss();
					DzImageViewer.this.finish();
				}
            } catch (WindowManager.BadTokenException e) {
                // Thrown when a dialog or toast is shown after the activity's window has gone, for
                // example when the list arrives after the user left.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
				// The loading dialog is dismissed again whatever path ran above; the null check
				// covers the branch that already set it to null.
				try{
					if(loadingDialog != null){
						loadingDialog.dismiss();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
        }
    };

  /**
   * Receives the messages PageDownloadThread sends when a move is waiting, the current page became
   * available, or a download failed while the UI waited.
   */
  @SuppressLint("HandlerLeak")
  public Handler pageUpdateHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      // Success path; a waiting curl move takes priority over showing the page here.
      if (statusHelper.getLastError() == 0) {

        Log.d(logTag, "CALL============================================================");

        Message message;
        // The curl move is completed by mainHandler, so this handler only clears the flag and
        // forwards what 17; the previous-page case below forwards 18.
        if(isMovingNext) {

          Log.d(logTag, "!################################ COMMAND MOVE TO NEXT PAGE DONE #######################################");
          Log.d(logTag, "@################################ COMMAND MOVE TO NEXT PAGE DONE #######################################");
          Log.d(logTag, "!################################ COMMAND MOVE TO NEXT PAGE DONE #######################################");

          isMovingNext = false;
          message = new Message();
          message.what = 17;
          mainHandler.sendMessage(message);
          return;
        } else if(isMovingPrev) {

          isMovingPrev = false;
          message = new Message();
          message.what = 18;
          mainHandler.sendMessage(message);
          return;
        }

		// While a curl animation is active the image is left alone; showPageImage starts another
		// download itself if the bitmap is still not cached.
		if(!imageView.curlActive){
			showPageImage(pageKeys.get(currentPage));
            updatePageText();

            // First display only: fit the image and schedule what 15 after 300 ms.
            if(!hideScheduled){
                imageView.fitImage();
                Message msg2 = new Message();
                msg2.what = 15;
                mainHandler.sendMessageDelayed(msg2, 300);
                hideScheduled = true;
            }
        }
	    hideDownloadDialog();

	  } else{
	    // Failed download: the current page is requested again at max priority until retryCount
	    // reaches retryLimit. With the default limit 2 this allows two extra requests before the
	    // error toast.
	    if(retryCount < retryLimit) {
	    	// 에러 발생시 리트라이
	    	startPageDownload(pageKeys.get(currentPage), Thread.MAX_PRIORITY);

	    	retryCount++;
	    	Log.d(logTag, "첫번째 이미지 표시 처리 리트라이 카운트 : " + retryCount + "번째");
	    } else {

	    	// Retries are used up: show the status message, go back to the page shown before the
	    	// navigation, and re-enable the buttons.
	    	String toast = statusHelper.buildStatusMessage();

	    	Toast.makeText(DzImageViewer.this, toast, Toast.LENGTH_LONG).show();

	    	// Puts currentPage back so the page text and keys match the image still on screen.
	    	currentPage = anchorPage;
	    	hideDownloadDialog();
	    	setButtonsClickable(true);
	    	retryCount = 0;
	    	Log.d(logTag, "첫번째 이미지 표시 처리 에러발생");
	    }
	  }
	}
  };

    /**
     * Requests the current page again at max priority up to retryLimit times; once the limit is
     * reached it only records error 2.
     */
    public Handler cacheCheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(retryCount < retryLimit) {
				// 에러 발생시 리트라이
				startPageDownload(pageKeys.get(currentPage), Thread.MAX_PRIORITY);

				retryCount++;
				Log.d(logTag, "캐쉬 체크 쓰레드 리트라이 카운트 : " + retryCount + "번째");
			} else {
				statusHelper.setLastError(2);
				Log.d(logTag, "캐쉬 체크 쓰레드 리트라이 카운트 오버 : " + retryCount);
			}
		}
	};

	public Handler displayImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.obj must be a page key String; showPageImage either shows it from a cache or
			// starts its download.
			String imageUrl = (String)msg.obj;
			showPageImage(imageUrl);
		}
	};

    /**
     * showPageImage posts here, so the next and previous buttons are enabled only after the
     * message currently being handled returns.
     */
    public Handler enableButtonsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setButtonsClickable(true);
		}
	};

    /**
     * Same recovery as pageUpdateHandler's exhausted-retry branch: hide the dialog, show the
     * status, return to anchorPage, re-enable buttons and reset retryCount.
     */
    public Handler downloadErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideDownloadDialog();
			String toast = statusHelper.buildStatusMessage();
			Toast.makeText(DzImageViewer.this, toast, Toast.LENGTH_LONG).show();
			currentPage = anchorPage;
			setButtonsClickable(true);
			retryCount = 0;
		}
	};

    /**
     * Initialized from currentPage, which is 0 at construction; showPageSelector sets it and
     * anchorPage to the current page each time it opens.
     */
    public int anchorCopy = currentPage;

    /**
     * Each label is the attach-list message, a space and a 1-based page number; the selector
     * parses the number back from the text after the first space.
     */
    public String[] pageLabels = null;

    /**
     * Its bytes become the AES key in createCipher; AES accepts only 16, 24 or 32 bytes, and any
     * other length makes createCipher return null.
     */
    public String cipherKeySeed = "REPLACE_WITH_KEY";

    /**
     * ExitTask posts here with a 30 s delay and removes the message when it completes; if it fires
     * first, the exit dialog is replaced by an alert whose button clears the page lists and
     * finishes.
     */
    public Handler forceExitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // exitDialog is set in ExitTask.onPreExecute, which always runs before this delayed
            // message can fire.
            exitDialog.dismiss();
            super.handleMessage(msg);

            AlertDialog.Builder alert = new AlertDialog.Builder(DzImageViewer.this);
            alert.setTitle("응답이 없습니다. 강제종료 합니다");
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    pageKeys.clear();
                    pageList.clear();
                    finish();
                }
            });
            alert.show();
        }
    };

	/**
	 * Same path as onBackPressed: the pool is stopped in the background before finish.
	 */
	public OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			  new ExitTask().execute();
		}
	};

    public OnClickListener prevClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons stay disabled until showPageImage or an early-return branch of the
			// navigation re-enables them, so repeated taps cannot start overlapping moves.
			setButtonsClickable(false);
			prevPage();
		}
	};

    public OnClickListener nextClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setButtonsClickable(false);
			nextPage();
		}
	};

    public OnClickListener startClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showPageSelector("start");
		}
	};

    public OnClickListener endClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showPageSelector("end");
		}
	};

    /**
     * Resets the zoom to the initial fit; the button is hidden because it is only shown while the
     * image is zoomed.
     */
    public OnClickListener ratioClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			imageView.reinitialize();
			hideRatioButton();
		}
	};

	/**
	 * Order matters: the content view must be set before findViewById, statusHelper before any
	 * message lookup, and the back references on imageView and the flip renderer before any page
	 * is shown.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

	 	Log.d(logTag, "라이브러리 실행=====================================");

		super.onCreate(savedInstanceState);

		mainHandler = new ViewerMessageHandler(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Window features must be requested before setContentView or the framework throws.
		setContentView(LayoutRes.docuzen_lib_image_layout);

		sharedContext = this;

		statusHelper = new ErrorStatus(getApplicationContext());

        titleBarSub = findViewById(ViewerIdRes.evsaren_dz_titlebar_sub);
		pageText = findViewById(ViewerIdRes.evsaren_dz_page_text);

		prevButton = findViewById(ViewerIdRes.evsaren_dz_btn_pre);
		nextButton = findViewById(ViewerIdRes.evsaren_dz_btn_next);
		startButton = findViewById(ViewerIdRes.evsaren_dz_btn_start);
		endButton = findViewById(ViewerIdRes.evsaren_dz_btn_end);
		ratioButton = findViewById(ViewerIdRes.evsaren_dz_default_ratio);

		toolBar = findViewById(ViewerIdRes.evsaren_dz_toolBar);
		titleBar = findViewById(ViewerIdRes.evsaren_dz_titlebar);
		LinearLayout toolBarSub = findViewById(ViewerIdRes.evsaren_dz_toolBar_sub);
		backButton = findViewById(ViewerIdRes.evsaren_dz_btn_back);
        titleText = findViewById(ViewerIdRes.evsaren_dz_title_text);

		try {
			backButton.setOnClickListener(backClickListener);
			prevButton.setOnClickListener(prevClickListener);
			nextButton.setOnClickListener(nextClickListener);
			startButton.setOnClickListener(startClickListener);
			endButton.setOnClickListener(endClickListener);
			ratioButton.setOnClickListener(ratioClickListener);
		} catch (Exception e) {
            e.printStackTrace();
        }

		// The image view and the flip renderer get a reference to this activity so they can call
		// back into navigation and page lookups.
		imageView = findViewById(ViewerIdRes.evsaren_dz_hisimage);
        imageView.imageViewer = this;

		pageFlipView = findViewById(ViewerIdRes.evsaren_dz_pageflipview);
		pageFlipView.pageRenderer.viewer = this;

		// 현재 페이지 초기화
		currentPage = 0;

		// 버튼, 이미지 뷰어 등은 보이지 않게 초기화 한다.
		setControlsVisible(false);

		final Intent intent = getIntent();

		String strBatchMode = intent.getStringExtra("viewMode");

        // Local view reads file paths from localImgFileList and builds an empty ConvertClient;
        // otherwise the URL extra drives the client.
        isLocalView = "localview".equalsIgnoreCase(strBatchMode);
        if(isLocalView) {
        	localFileList = intent.getStringArrayListExtra("localImgFileList");
        	dataLoader = new ConvertClient("");
        	baseUrl = intent.getStringExtra("baseDzcsUrl");

        	Log.d(logTag, "baseDzcsUrl : " + baseUrl);

        } else {
        	requestUrl = intent.getStringExtra("URL");
            dataLoader = new ConvertClient(requestUrl);
            // A baseDzcsUrl parameter parsed from the URL wins over the extra of the same name.
            if(Utils.nullToEmpty(dataLoader.params.get("baseDzcsUrl")).length() > 0){
            	baseUrl = dataLoader.params.get("baseDzcsUrl");

            	Log.d(logTag, "baseDzcsUrl is Ture : " + baseUrl);
            } else {
            	baseUrl = intent.getStringExtra("baseDzcsUrl");
            	Log.d(logTag, "baseDzcsUrl is False  : " + baseUrl);
            }
        }
        contextUrl = intent.getStringExtra("contextUrl");

        String strAutoHidetime = intent.getStringExtra("autoHideTime");

        // Any non-empty value is parsed as milliseconds; non-numeric text throws
        // NumberFormatException out of onCreate.
        if(strAutoHidetime!=null && strAutoHidetime.length()!=0){
        	imageView.durationMs = Integer.parseInt(strAutoHidetime);
        	autoHide = true;
        }

        // Only the exact value "curl" selects the curl effect; anything else keeps no effect.
        String strEffectMode = intent.getStringExtra("pageNavigationEffect");
        if(strEffectMode != null && strEffectMode.equals("curl")){
        	effectMode = PageNavigationEffect.PAGE_NAVIGATION_EFFECT_CURL;
        }

		if(!isLocalView) {

			try{
				Log.d(logTag, "fileName : " + dataLoader.originalUrl);
				// The one-argument URLDecoder.decode uses the platform default charset; a
				// malformed escape throws IllegalArgumentException, caught below with a toast.
				String title = URLDecoder.decode(dataLoader.originalUrl);

				// A true Version extra puts "1 / " in front of the title.
				String isVersions = intent.getBooleanExtra("Version", false) ? "1 / " : "";
				titleText.setText(isVersions + title);
			} catch (Exception e) {
				e.printStackTrace();

				Toast.makeText(DzImageViewer.this, "파일명이 잘못되었습니다.",Toast.LENGTH_LONG).show();
			}
		}

        // The field stays an empty string when the extra is absent, which makes downloadBitmap
        // decode the body without decryption.
        ivParam = Utils.nullToEmpty(intent.getStringExtra("ivParam"));

        licenseKey = intent.getStringExtra("licenseKey");
        boolean hasLicense = false;

        // The license check decrypts the Base64 key with an IV made from contextUrl, right-padded
        // with '0' or cut to 16 characters. Example: "/doc" becomes "/doc" plus twelve '0'. The
        // local ivParam shadows the field, so the field keeps the value set above.
        if(!"".equals(Utils.nullToEmpty(licenseKey))){
        	byte[] encodeLicense = Base64.decode(licenseKey, Base64.DEFAULT);
        	int len = contextUrl.length();
        	StringBuilder iv = new StringBuilder(contextUrl);
        	String ivParam;

        	if(len < 16)
        	{
        		for(int i=0; i< (16-len); i++)
        		{
        			iv.append("0");
        		}
        		ivParam = iv.toString();
        	}
        	else
        	{
        		ivParam = (iv.toString()).substring(0, 16);
        	}

        	Cipher decryptor = createCipher(ivParam);
        	try {
        		// Wrong key, IV or padding throws and leaves hasLicense false; a null cipher from
        		// createCipher also ends here.
        		byte[] byteDecrpytor = decryptor.doFinal(encodeLicense);
        		String decode = new String(byteDecrpytor);

        		hasLicense = baseUrl.equals(decode);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // An absent, undecodable or non-matching key ends the activity before any thread is
        // started.
        if(!hasLicense){
        	Toast.makeText(DzImageViewer.this, "라이센스가 유효하지 않습니다.", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }

        // listCnt becomes preloadCount; non-numeric text throws NumberFormatException.
        String strPreload = intent.getStringExtra("listCnt");
        if (strPreload != null && strPreload.length() != 0) {
			preloadCount = Integer.parseInt(strPreload);
		}

        Resources r = getResources();
        String name = getPackageName();
        int leftBtn;
        int leftBtnPress;

        // left Button
        StateListDrawable stlBtn = new StateListDrawable();
        leftBtnPress = r.getIdentifier("bottom_btn_pre_p", "drawable", name);
        leftBtn = r.getIdentifier("bottom_btn_pre", "drawable", name);
        // StateListDrawable picks the first matching state, so the empty state set, matching
        // everything, must be added last. getIdentifier returns 0 for an unknown name, and
        // getDrawable(0) throws Resources.NotFoundException.
        stlBtn.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(leftBtnPress));
        stlBtn.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(leftBtn));
        stlBtn.addState(new int[]{}, r.getDrawable(leftBtn));
        prevButton.setBackgroundDrawable(stlBtn);

        int rightBtnPress;
        int rightBtnHover;

        // right Button
        StateListDrawable stlBtn2 = new StateListDrawable();
        rightBtnPress = r.getIdentifier("bottom_btn_next_p", "drawable", name);
        rightBtnHover = r.getIdentifier("bottom_btn_next", "drawable", name);
        stlBtn2.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(rightBtnPress));
        stlBtn2.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(rightBtnHover));
        stlBtn2.addState(new int[]{}, r.getDrawable(rightBtnHover));
        nextButton.setBackgroundDrawable(stlBtn2);

        // start Button
        StateListDrawable stlBtn3 = new StateListDrawable();
        rightBtnPress = r.getIdentifier("bottom_btn_first_p", "drawable", name);
        rightBtnHover = r.getIdentifier("bottom_btn_first", "drawable", name);
        stlBtn3.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(rightBtnPress));
        stlBtn3.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(rightBtnHover));
        stlBtn3.addState(new int[]{}, r.getDrawable(rightBtnHover));
        startButton.setBackgroundDrawable(stlBtn3);

        // end Button
        StateListDrawable stlBtn4 = new StateListDrawable();
        rightBtnPress = r.getIdentifier("bottom_btn_end_p", "drawable", name);
        rightBtnHover = r.getIdentifier("bottom_btn_end", "drawable", name);
        stlBtn4.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(rightBtnPress));
        stlBtn4.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(rightBtnHover));
        stlBtn4.addState(new int[]{}, r.getDrawable(rightBtnHover));
        endButton.setBackgroundDrawable(stlBtn4);

        // back Button
        StateListDrawable stlBtn5 = new StateListDrawable();
        rightBtnPress = r.getIdentifier("top_btn_cancel_p", "drawable", name);
        rightBtnHover = r.getIdentifier("top_btn_cancel", "drawable", name);
        stlBtn5.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(rightBtnPress));
        stlBtn5.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(rightBtnHover));
        stlBtn5.addState(new int[]{}, r.getDrawable(rightBtnHover));
        backButton.setBackgroundDrawable(stlBtn5);

        titleBar.setBackgroundColor(Color.parseColor("#34538D"));
        toolBar.setBackgroundColor(Color.parseColor("#34538D"));

        r.getIdentifier("evsaren_dz_top_bg2", "drawable", name);
        titleBarSub.setBackgroundColor(Color.parseColor("#34538D"));

        // hideButton
        StateListDrawable hideBtn = new StateListDrawable();
        int hideBtnPress = r.getIdentifier("top_btn_hide_p", "drawable", name);
        int hideBtnNormal = r.getIdentifier("top_btn_hide", "drawable", name);
        hideBtn.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(hideBtnPress));
        hideBtn.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(hideBtnNormal));
        hideBtn.addState(new int[]{}, r.getDrawable(hideBtnNormal));
        // setting Button
        StateListDrawable settingBtn = new StateListDrawable();
        // Pressed and normal states use the same drawable, so this button shows no pressed look.
        int settingBtnPress = r.getIdentifier("evsaren_dz_top_btn_origin", "drawable", name);
        int settingBtnNormal = r.getIdentifier("evsaren_dz_top_btn_origin", "drawable", name);
        settingBtn.addState(new int[]{android.R.attr.state_pressed}, r.getDrawable(settingBtnPress));
        settingBtn.addState(new int[]{android.R.attr.state_selected}, r.getDrawable(settingBtnNormal));
        settingBtn.addState(new int[]{}, r.getDrawable(settingBtnNormal));

        ratioButton.setBackgroundDrawable(settingBtn);

        // 이미지 URL을 받아오기 위해 스레드를 만들어준다.
        ImageListThread listThread = new ImageListThread();
		// The pool runs the thread as a Runnable on its own worker, so this daemon flag has no
		// effect on the thread doing the work. The constructor has already shown the loading
		// dialog on the UI thread.
		listThread.setDaemon(true);
		threadPool.execute(listThread);

		// The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
		ThreadPoolExecutor executor = (ThreadPoolExecutor)( threadPool );
		Log.d(logTag, "Core threads: " + executor.getCorePoolSize());
		Log.d(logTag, "Largest number of simultaneous executions: " + executor.getLargestPoolSize());
		Log.d(logTag, "Maximum number of\u00a0 allowed threads: " + executor.getMaximumPoolSize());
		Log.d(logTag, "Current threads in the pool: " + executor.getPoolSize());
		Log.d(logTag, "Currently executing threads: " + executor.getActiveCount());
		Log.d(logTag, "Total number of threads ever scheduled: " + executor.getTaskCount());

        // The count is still 0 here, so the page text shows the no-pages message until the list
        // arrives.
        updatePageText();
	}

    /**
     * New intents are ignored; the activity keeps its current document.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * onPreExecute shows a non-cancelable exit dialog, doInBackground stops the download pool off
     * the UI thread, and onPostExecute releases the displayed bitmap, clears the page lists and
     * finishes.
     */
    public class ExitTask extends AsyncTask {

		@Override
		public Object doInBackground(Object... params) {

			// Watchdog: if the shutdown below hangs, forceExitHandler offers a forced exit after
			// 30 seconds.
			forceExitHandler.sendEmptyMessageDelayed(0, 30000);

            // shutdownNow interrupts running downloads; termination is awaited for up to 5 s,
            // twice, before falling through.
            if(threadPool.isShutdown() == false) {
                threadPool.shutdownNow();
                Log.d(logTag, "CALL threadPool.shutdownNow() ==============================");
                boolean b;
                try {

                	b = threadPool.awaitTermination(5, TimeUnit.SECONDS);

				    if(!b) {
					    Log.d(logTag, "아직 처리중인 작업 존재");

					    Log.d(logTag, "작업 강제 종료 실행");

					    threadPool.shutdownNow();

					    b = threadPool.awaitTermination(5, TimeUnit.SECONDS);

					    if(!b)
						    Log.d(logTag, "여전히 종료하지 않은 작업 존재");
				    }
                } catch(InterruptedException ie) {

				    Log.d(logTag, "InterruptedException :: " + ie.toString());
				    threadPool.shutdownNow();

				    // Restores the interrupt status that awaitTermination cleared.
				    Thread.currentThread().interrupt();
                }
            }

			// Spins without sleeping until every worker has ended; if that never happens, the 30 s
			// watchdog is what ends the activity.
			while(!threadPool.isTerminated()) {
			}
            Log.d(logTag, "start : " + System.currentTimeMillis());
            try {
            	// Waits another second after termination before the UI-side cleanup runs.
            	Thread.sleep(1000);
            } catch(InterruptedException ie) {
            	ie.printStackTrace();
            }
            Log.d(logTag, "end : " + System.currentTimeMillis() + "");

			return null;
		}

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            exitDialog = new ProgressDialog(DzImageViewer.this);
            exitDialog.setOnCancelListener(DzImageViewer.this);
            exitDialog.setCanceledOnTouchOutside(false);
            exitDialog.setCancelable(false);
            exitDialog.setMessage("문서를 종료중입니다");
            exitDialog.show();
        }

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

            // Recycles the bitmap on screen; after this the view must not draw it again, which
            // holds because the activity finishes right after.
            if(imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
            if (drawable != null ) {
                if(drawable.getBitmap() != null) {
                    drawable.getBitmap().recycle();
                }
            }
            }

			System.gc();

            // Clearing both lists means no later callback finds page keys to act on.
            DzImageViewer.this.pageKeys.clear();
            DzImageViewer.this.pageList.clear();
            forceExitHandler.removeMessages(0);
            exitDialog.dismiss();
            DzImageViewer.this.finish();
		}
    }

    // 뷰어 로딩시에는 메시지 핸들러가 살아있지 않으므로 Runtime 으로 데이터를 넣어준다.
    public void loadPageList() {

    	// 언어셋 변경등으로 화면이 변경될 때도 이 함수를 불러주기 때문에 항상 클리어를 해준다.
    	pageKeys.clear();

       // A null or empty list leaves pageKeys empty, so later pageKeys.get calls throw.
       if(pageList == null || pageList.size() == 0){
          return;
       }

       // One key per row in row order; a row without "resource" adds a null key.
       for(int i=0; i<pageList.size(); i++) {
          HashMap<?, ?> row = pageList.get(i);
          pageKeys.add((String)row.get("resource"));
       }
    }

	/* localview */
	public static Bitmap decodeLocalBitmap(DzImageViewer currentActivityContext, String url) {

		// Decodes a local image file, choosing a power-of-two sample size so that neither side
		// greatly exceeds 6000 pixels.
		Bitmap bitmap = null;

		File localFile = new File(url);
		// A missing path or a directory returns null, which the download thread records as error
		// 2.
		if ( !localFile.exists() || !localFile.isFile() ) {
			Log.e(logTag, "getImageFromLocal : invalid sourdeFile!!");
			return bitmap;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	    // A first pass with inJustDecodeBounds reads only the dimensions into options.outWidth and
	    // outHeight.
	    int inSampleSize = -1;

	    if ( url != null && url.length() > 0 ) {
	    	File scaleFile = new File( url );

	    	if ( scaleFile.isFile() ) {

	    		BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;

	            FileInputStream fis = null;
	            try {
	    	    	fis = new FileInputStream(scaleFile);
	                BitmapFactory.decodeStream(fis, null, options);

	                int imgWidth = options.outWidth;
	                int imgHeight = options.outHeight;

	                // Both sides up to 6000 px decode at full size. Otherwise root is log2(maxSide
	                // / 6000), rounded: a 15000 px side gives about 1.32, rounded to 1, so
	                // inSampleSize 2 and a 7500 px side. Unreadable bounds report -1 and also give
	                // 1.
	                if ( imgHeight <= 6000 && imgWidth <= 6000 ) {
	                	inSampleSize = 1;
	                } else {
	                    double root = Math.log(6000/(double)Math.max(options.outHeight, options.outWidth)) / Math.log(0.5);
	                    inSampleSize = (int) Math.pow(2.0, (int) Math.round(root));
	                }
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } finally {
	            	if ( fis != null ) {
	            		try { fis.close(); } catch (Exception ee) {}
	            	}
	            }
	        }
	    }

        // If the bounds pass threw FileNotFoundException the value stays -1; BitmapFactory treats
        // any value up to 1 as 1.
        decodeOptions.inSampleSize = inSampleSize;
        decodeOptions.inPurgeable = true;
	    decodeOptions.inDither = true;

        // ARGB_4444 halves memory compared with ARGB_8888; newer Android versions decode to
        // ARGB_8888 instead.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;

        Log.d(logTag, "===================> inSampleSize : " + decodeOptions.inSampleSize);
        try {
        	Log.d(logTag, "-------------- inPreferredConfig : " + decodeOptions.inPreferredConfig);

        	// A failed decode returns null and the log call then throws NullPointerException,
        	// caught below, so null is returned.
        	bitmap = BitmapFactory.decodeFile(url, decodeOptions);
        	Log.d(logTag, "==== bmap.getRowBytes()" + bitmap.getRowBytes());

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, "getImageFromLocal decodeBitmap() Error : " + e.getMessage());
		}

		return bitmap;
	}

    /**
     * Only next and previous are toggled; the first, last and back buttons stay clickable during a
     * move.
     */
    public void setButtonsClickable(boolean flag) {
    	nextButton.setClickable(flag);
    	prevButton.setClickable(flag);

		Log.d(logTag, "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203bsetClickBtn : " + flag + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
    }

    // 이미지 이동
    public void prevPage() {
    	// Saved so the error handlers can return to this page if the move fails.
    	anchorPage = currentPage;
    	pageCount = dataLoader.getTotal();

        // With one page there is nowhere to go; the toast replaces the move and the buttons come
        // back at once.
        if(pageCount <= 1) {
        	showFirstPageToast();
            setButtonsClickable(true);
            return;
        }

    	// Decremented first; at page 0 the result is -1, which is reverted here with the
    	// first-page toast.
    	currentPage--;
        if(currentPage < 0) {
        	showFirstPageToast();
        	currentPage++;
    		updatePageText();
            setButtonsClickable(true);
            return;
        }

        if(this.effectMode == PageNavigationEffect.PAGE_NAVIGATION_EFFECT_CURL) {

            currentPage++;  // temporary revert count to decrement prev page count

          	// The curl branch leaves currentPage unchanged; the flip sequence posted to
          	// mainHandler (what 1, 3 and 5 at 200, 250 and 900 ms) runs the animation, and
          	// finishPageFlip changes the page.
          	if( hasPrevPageCached() == true) {
            	imageView.syncPageFold();
            	pageFlipView.requestRender();
            	Message msg = new Message();

            	msg.what = 1;
            	mainHandler.sendMessageDelayed(msg, 200);

            	msg = new Message();
            	msg.what = 3;
            	mainHandler.sendMessageDelayed(msg, 250);

            	msg = new Message();
            	msg.what = 5;
            	mainHandler.sendMessageDelayed(msg, 900);
            } else {

            	// Previous page not cached: flag the move so the completing download hands off
            	// through pageUpdateHandler, and request that page first.
            	isMovingPrev = true;
            	needsCacheRefresh = true;

                // 캐시되지 않은 페이지이므로 먼저 다운로드를 우선적으로 요청한다.
            	loadPageAt(currentPage - 1);
            	setButtonsClickable(true);
            }
        } else {

        	// Non-curl path with currentPage already moved; the page is looked up in imageCache
        	// and then in secondCache.
        	String key = pageKeys.get(currentPage);
        	Bitmap b = getCachedBitmap(key);
            if(b == null) {
                b = secondCache.get(key);
            }

            // Neither cached nor pending: drop imageCache and the queue and download a new window.
            // Example: preloadCount 1, page 4, 10 pages gives start 3 and end 5.
            if( b == null && !pendingKeys.contains(pageKeys.get(currentPage))) {

                showDownloadDialog();
            	clearImageCache();

            	pendingKeys.clear();
        		int start = getPrefetchStart(currentPage);
                int end = getPrefetchEnd(currentPage);
            	downloadPageRange(currentPage, start, end);
            } else {
            	// Cached or already pending: show it (showPageImage downloads it if only pending)
            	// and queue the page preloadCount behind.
            	refreshCurrentPage();
        		prefetchBehind(currentPage, preloadCount);
            }
        }
    }

    // 이미지 뷰어 표시
    public void refreshCurrentPage() {

    	// Shows the current page and then, unless the view reports isFoldedOut, resets zoom and
    	// hides the ratio button.
    	showPageImage(pageKeys.get(currentPage));
    	if(!imageView.isFoldedOut) {

        	// 표시하고 원래 줌 비율로 돌아간다.
            imageView.reinitialize();

            hideRatioButton();
    	}
    }

    /**
     * Swaps in the current page's bitmap without touching dialogs or controls; nothing changes if
     * it is not cached yet.
     */
    public void updateCurrentPageImage() {
    	Log.d(logTag, "updateCurrentPageImage at " + currentPage);

    	// On a miss in both caches getCurrentPageImage also posts what 10 to mainHandler.
    	Bitmap bitmap = getCurrentPageImage();
    	if(bitmap != null) {
    		imageView.setImageBitmap(bitmap);
    	}
    }

    // 뒤로 이전 1장 가져오기
    public boolean moveToPrevPage() {
    	Log.d(logTag, "CALL : moveToPrevPage 1$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    	Log.d(logTag, "CALL : moveToPrevPage 2$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    	Log.d(logTag, "CALL : moveToPrevPage 3$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

        // Returns false at page 0; otherwise moves currentPage back by one, arranges downloads and
        // posts what 14.
        if(currentPage > 0) {

    		Bitmap b = null;
            if( currentPage > 0 ) {

                currentPage--;
                String key = pageKeys.get(currentPage);

                b = getCachedBitmap(key);

                // Found in imageCache: prefetch behind the page before it and copy the bitmap into
                // secondCache so it survives the next window reset.
                if(b != null) {
                    Log.d(logTag, "Found prev page!!");

					int cur = currentPage -1;
					int endPage = preloadCount;
					prefetchBehind(cur, endPage);

					cacheSecondBitmap(key, b);

                } else {
                    // Falls back to secondCache; if that misses too and the page before is not
                    // pending, a new window around that page is downloaded.
                    Bitmap c = secondCache.get(key);
                    if(c != null){
                    	Log.d(logTag, "!getPrevPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Got image from secondCache : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
                        b = c;
                    } else {
                    	if(currentPage > 0 && !pendingKeys.contains(pageKeys.get(currentPage - 1))) {
                    		Log.d(logTag, "!getPrevPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Image NOT FOUND : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
                    		Log.d(logTag, "Cache된 이미지도 없고, download 목록에도 없다면 댜운로드를 한다.");
                    		clearImageCache();
                    		pendingKeys.clear();

                    		int start = getPrefetchStart(currentPage - 1);
                            int end = getPrefetchEnd(currentPage - 1);
                    		downloadPageRange(currentPage - 1, start, end);
                    	}
                    	b = null;
                    }
                }
            }

            // A miss whose key is not pending starts a new window around the new current page.
            if(b != null) {
            	 prefetchBehind(currentPage, preloadCount);
            } else {
            	if(!pendingKeys.contains(pageKeys.get(currentPage))) {
            		clearImageCache();

            		pendingKeys.clear();

        			int start = getPrefetchStart(currentPage);
                    int end = getPrefetchEnd(currentPage);
                    downloadPageRange(currentPage, start, end);
            	}
            }

            // Posted even when no bitmap was found.
            Message msg = new Message();
            msg.what = 14;
            mainHandler.sendMessage(msg);

            return true;
        }

        return false;
    }

    /**
     * Out-of-range page numbers do nothing. The window bounds are taken around currentPage, while
     * pageNo is the page downloaded first.
     */
    public void loadPageAt(int pageNo) {
        if (pageNo >= 0 && pageNo < pageCount) {
            String key = pageKeys.get(pageNo);
            if (pendingKeys.contains(key) == false) {
                clearImageCache();
                pendingKeys.clear();

                int start = getPrefetchStart(currentPage);
                int end = getPrefetchEnd(currentPage);
                downloadPageRange(pageNo, start, end);
            } else {
                // Already pending: another max-priority download of the same key is started so it
                // is not stuck behind lower-priority work.
                startPageDownload(pageKeys.get(pageNo), Thread.MAX_PRIORITY);
            }
        }
    }

    // 다음으로 가는 버튼 클릭리스너 다음페이지로 돌리는건 여기
    public void nextPage() {
    	// Mirrors prevPage: save the anchor, refresh the total, then stop at the last page before
    	// moving.
    	anchorPage = currentPage;
    	pageCount = dataLoader.getTotal();

    	if(pageCount <= 1) {
        	showLastPageToast();
            setButtonsClickable(true);
            return;
        }

    	// currentPage + 1 must be below pageCount. Example: 10 pages and current index 9 stops
    	// here with the last-page toast.
    	if((currentPage + 1) >= pageCount) {
        	showLastPageToast();
        	updatePageText();
            setButtonsClickable(true);
            return;
        }

        if(this.effectMode == PageNavigationEffect.PAGE_NAVIGATION_EFFECT_CURL) {

            // Next page not cached: flag the move, download it first, and return; the flip starts
            // later through pageUpdateHandler and what 17.
            if(hasNextPageCached() == false) {
            	isMovingNext = true;
            	needsCacheRefresh = true;

                // 캐시되지 않은 페이지이므로 먼저 다운로드를 우선적으로 요청한다.
            	loadPageAt(currentPage + 1);
            	setButtonsClickable(true);

                Log.d(logTag, "!################################ CACHE DOES NOT HAVE NEXT IMAAGE #######################################");
                Log.d(logTag, "@################################ CACHE DOES NOT HAVE NEXT IMAAGE #######################################");
                Log.d(logTag, "!################################ CACHE DOES NOT HAVE NEXT IMAAGE #######################################");

            	return;
            }

            // The flip view is brought in front of the image view before the animation messages
            // (what 2 at 50 ms, 4 at 750 ms); finishPageFlip advances currentPage afterwards.
            imageView.syncPageFold();
        	pageFlipView.requestRender();
        	pageFlipView.bringToFront();
        	Message msg = new Message();

        	msg.what = 2;
        	mainHandler.sendMessageDelayed(msg, 50);

        	msg = new Message();
        	msg.what = 4;
        	mainHandler.sendMessageDelayed(msg, 750);

        } else {
        	// Non-curl path moves first and then checks the caches, the same as prevPage but
        	// prefetching ahead.
        	currentPage++;

        	String key = pageKeys.get(currentPage);
        	Bitmap b = getCachedBitmap(key);
            if(b == null) {
                b = secondCache.get(key);
            }

            if( b == null && !pendingKeys.contains(pageKeys.get(currentPage))) {

            	showDownloadDialog();

            	clearImageCache();

            	pendingKeys.clear();
        		int start = getPrefetchStart(currentPage);
                int end = getPrefetchEnd(currentPage);
            	downloadPageRange(currentPage, start, end);
            } else {
            	refreshCurrentPage();
        		prefetchAhead(currentPage, pageCount, preloadCount);
            }
        }
    }

    /**
     * Returns the next page's bitmap from either cache, or null on the last page or when neither
     * cache has it; only an imageCache hit posts what 21.
     */
    public Bitmap getNextPageImage() {
        Bitmap cur = null;

    	Log.d(logTag, "!getNextPageImage +\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Get image : " + (currentPage + 1) + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");

        if(currentPage < (pageCount - 1)) {
        	String key = pageKeys.get(currentPage + 1);
        	cur = getCachedBitmap(key);
            if(cur != null) {
                Log.d(logTag, "Found Next page!!");

    	        Message msg = new Message();

    	        msg.what = 21;
    	    	mainHandler.sendMessage(msg);

            } else {
            	Bitmap c = secondCache.get(key);
                if(c != null){
                	Log.d(logTag, "!getCurrentPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Got image from secondCache : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
                	cur = c;
                } else {
                	// A miss that is not pending is only logged here; no download is started.
                	if(!pendingKeys.contains(pageKeys.get(currentPage + 1))) {

                		Log.d(logTag, "!getNextPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Got image NOT FOUND : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
                		Log.d(logTag, "Cache된 이미지도 없고, download 목록에도 없다면 댜운로드를 한다.");
                	}
                }
            }
        }

        return cur;
    }

    /**
     * Shows a page by key if either cache has it, revealing the controls and re-enabling buttons;
     * otherwise it shows the download dialog and leaves the display to the download thread.
     */
    @TargetApi(9)
    public void showPageImage(String imageUrl) { // 이미지 표시

    	Log.d(logTag, "CALL : setImageViewer==========================");
    	Log.d(logTag, "setImageViewer :: " + imageUrl);

        toolBar.invalidate();
    	titleBar.invalidate();

    	// imageCache first, then secondCache.
    	Bitmap bmap = getCachedBitmap(imageUrl);
    	if(bmap == null) {

            Bitmap c = secondCache.get(imageUrl);
            if(c != null){
                bmap = c;
            }
        }

        if(bmap == null) {
            Log.d(logTag, "bitmap null");

            showDownloadDialog();

            // 화면 쓰레드에서 받지 않는다: 다운로드 쓰레드가 받은 뒤 pageUpdateHandler가 다시 표시한다.
            needsCacheRefresh = true;
            startPageDownload(imageUrl, Thread.MAX_PRIORITY);
            return;
        }

        Log.d(logTag, "bitmap not null");

        // In curl mode the flip view is refreshed so its page texture matches the new image.
        imageView.setImageBitmap(bmap);
        if(isCurlEffect() == true) {
        	pageFlipView.refreshLocked();
        }

        Log.d(logTag, "setImageViewer() - requestRender(); at " + Calendar.getInstance().getTime());

        setControlsVisible(true);
        updatePageText();

        hideDownloadDialog();

        // Restarts the auto-hide countdown: any pending message 0 is removed before a new one is
        // posted with durationMs.
        if(autoHide){
	        setControlsVisible(true);

	        if(imageView.resetHandler != null) {
	            imageView.resetHandler.removeMessages(0);
	        }

	        if(imageView.resetHandler != null) {
	            imageView.resetHandler.sendEmptyMessageDelayed(0, imageView.durationMs);
	        }
       }

       // A page is on screen, so the buttons come back and the UI retry counter starts over.
       enableButtonsHandler.sendEmptyMessage(0);
	   retryCount = 0;
    }

	/**
	 * Builds the request URL for a key, or uses the key as a file path in local view, and queues a
	 * PageDownloadThread on the current pool. A null priority keeps the default.
	 */
	public void startPageDownload(String currentKey, Integer threadPriority) {
		String cacheKey = "";
	    String url = "";

	    try {
	    	cacheKey = currentKey;
	    	if ( !isLocalView ) {
	    		url = buildPageUrl(currentKey);
	    	} else {
	    		url = currentKey;
	    	}
    	} catch(UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this catch is not reached in practice.
			e.printStackTrace();
		}

		// The Thread object is only a Runnable to the pool; its priority is copied onto the worker
		// when run starts.
		Thread t = new PageDownloadThread(url, cacheKey);
        if(threadPriority != null) {
        	t.setPriority(threadPriority);
        }
        threadPool.execute(t);
    }

    /**
     * Downloads or decodes one page, caches it, and tells the UI thread whether to show it.
     */
    @SuppressLint("HandlerLeak")
    public class PageDownloadThread extends Thread {

        /**
         * url is the full request URL or file path; cacheKey is the page key used in imageCache.
         */
        public String url = "";
        public String cacheKey = "";

    	public PageDownloadThread(String url, String cacheKey) {
        	super();
    		this.url = url;
        	this.cacheKey = cacheKey;
    	}

    	@Override
    	public void run() {
            // 풀의 작업 쓰레드가 이 Thread를 Runnable로 실행하므로 우선순위를 직접 옮긴다.
            Thread.currentThread().setPriority(getPriority());

            // Clearing the error first lets this run's own outcome decide the message sent below.
            statusHelper.setLastError(0);

            Log.e(logTag, "ThreadDownLoadImage : " + url);

    		Bitmap bitmap = null;

    		try {
    			if ( !isLocalView ) {
    				// 이미지 가져오는 과정에서 에러가 발생하면 3회까지 적용
    				int retryCount = 0;

    				// Up to three attempts. Example: two nulls and then a bitmap exits through
    				// break with the local retryCount at 2; three nulls leave it at 3.
    				do {
    					bitmap = downloadBitmap(url);

    					if(bitmap != null) {

    						break;

    					} else {

                        	Log.d(logTag, "Call getImageFromURL Bitmap NULL, retry count :" + (retryCount + 1));

                        	retryCount++;
                    	}
    				} while(retryCount != 3);

    				if(retryCount == 3) {
    					Log.d(logTag, "Call getImageFromURL Bitmap NULL, retry Max!!");
    				}
    			} else {
                	bitmap = decodeLocalBitmap(DzImageViewer.this, url);
                }

                // Records error 2 only when downloadBitmap did not already set a more specific
                // code, such as 999 with a server message.
                if(bitmap == null && statusHelper.getLastError() == 0) {
                    statusHelper.setLastError(2);
                    Log.d(logTag, "ThreadDownLoadImage() Bitmap NULL");
                }
    		} catch(Exception e) {

    			e.printStackTrace();
    		}

			// An empty cache means a window was just cleared, so this completion must refresh the
			// display.
			int cacheCount;
			synchronized (cacheLock) {
				cacheCount = imageCache.size();
			}

			if(cacheCount == 0) {
				needsCacheRefresh = true;
			}

			// Failed downloads are not cached; their key stays in pendingKeys.
			if(bitmap != null) {
				synchronized (cacheLock) {
					imageCache.put(cacheKey, bitmap);
				}
			}

            if(currentPage >= 0) {
            	Bitmap bmap = getCurrentPageImage();

            	Message message;

            	Handler handler = mainHandler;
            	// pageUpdateHandler is chosen when a curl move waits, when the current page is now
            	// cached and the UI waits, or when an error arrives while it waits; the flag is
            	// cleared so only one download triggers the refresh.
            	if(isMovingPrev == true || isMovingNext == true || (bmap != null && needsCacheRefresh) || ((statusHelper.getLastError() != 0) && needsCacheRefresh)) {
            		needsCacheRefresh = false;

                	message = new Message();
                	handler = pageUpdateHandler;
        		} else {
        			// In every other case mainHandler gets what 23.
        			message = new Message();
        			message.what = 23;
        		}
                handler.sendMessage(message);
            }

        	Log.d(logTag, "THREAD 우선순위 ::::::::::::::::: " + getPriority());
    	}
    }

    /**
     * Fetches the page list once and always finishes by posting to finishHandler, even after an
     * error.
     */
    public class ImageListThread extends Thread {

		/**
		 * The constructor runs on the creating thread, the UI thread in onCreate, which is why the
		 * loading dialog is built and shown here rather than in run.
		 */
		public ImageListThread() {
            super();

            loadingDialog = new ProgressDialog(DzImageViewer.this);
            loadingDialog.setOnCancelListener(DzImageViewer.this);
            String message;
            // The message comes from a string resource named at runtime; without a context it is
            // left empty.
            if (statusHelper.context != null) {
                int identifier = statusHelper.context.getResources().getIdentifier("dzmsg_image_list_downloading", "string", statusHelper.context.getPackageName());
                message = statusHelper.context.getResources().getString(identifier);
            } else {
                message = "";
            }
            loadingDialog.setMessage(message);
            loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
        }

        @Override
        public void run() {

        	// finishHandler reads this code to choose between continuing and reporting.
        	statusHelper.setLastError(0);

        	try {
        		Thread.sleep(5);

                // Local view builds rows from the given file list instead of asking the server.
                if(isLocalView){

                	dataLoader.setResourceList(localFileList);
                	pageList = dataLoader.rows;
                	loadPageList();
                }
                else
                {
                	String strUrl = "";
                	// A base URL already naming the convert endpoint is used as is; otherwise
                	// contextUrl is appended to it.
                	if(baseUrl.contains("convert.aspx") || baseUrl.contains("demandConvert")){
                		strUrl = baseUrl;
                	}
                	else{
                		strUrl = baseUrl + contextUrl;
                	}

                	pageList = dataLoader.fetchRows(strUrl);
                	// An empty list is reported as error 4, so finishHandler takes its error
                	// branch.
                	if(pageList.size() == 0){
                		statusHelper.setLastError(4);
                	}else{
                		loadPageList();
                	}
                	Log.d(logTag, "strUrl------------------" + strUrl);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any other failure, such as a network or parse error, also becomes error 4.
                e.printStackTrace();
                statusHelper.setLastError(4);
            }

            Message finishMsg = new Message();
            finishHandler.sendMessage(finishMsg);
        }

    }

	/**
	 * Leaves through ExitTask instead of the default finish so the download pool is stopped first.
	 */
	@Override
	public void onBackPressed() {
		ExitTask exitTask = new ExitTask();
		exitTask.execute();
	}

    /**
     * Offers a list of pages to jump to: "start" lists pages from the first up to the current one,
     * anything else lists the current page to the last.
     */
    public void showPageSelector(String mode) {
        anchorCopy = anchorPage = currentPage;
        imageView.curlActive = false;
        int selIdx = 0;

        // Nothing to choose with zero or one page.
        if(pageCount <= 1) {
        	Toast.makeText(getApplicationContext(), statusHelper.getNoPagesMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(logTag, "~~~~~~~~~~~~~~~~~~~~~start selectedPage is : " + anchorCopy);
        // Example with 10 pages and current index 3: "start" gives 4 labels for pages 1 to 4 with
        // index 3 selected; "end" gives 7 labels for pages 4 to 10 with the first selected.
        if("start".equals(mode)) {
        	pageLabels = new String[anchorCopy + 1];

        	for (int i = 0; i <= anchorCopy; i++) {
                pageLabels[i] = statusHelper.getAttachListMessage() + " " + Integer.toString(i + 1);
			}

        	selIdx = anchorCopy;
        } else {
        	int labelCount = pageCount - anchorCopy;
            pageLabels = new String[labelCount];

            for (int i = 0; i < labelCount; i++) {
                pageLabels[i] = statusHelper.getAttachListMessage() + " " + Integer.toString(anchorCopy + i + 1);
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        String title;
        if (statusHelper.context != null) {
            int identifier = statusHelper.context.getResources().getIdentifier("dzmsg_select_page", "string", statusHelper.context.getPackageName());
            title = statusHelper.context.getResources().getString(identifier);
        } else {
            title = "";
        }
        b.setTitle(title);

        b.setSingleChoiceItems(pageLabels, selIdx, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	String temp = pageLabels[whichButton];
            	// The page number is parsed from the text after the first space, so the
            	// attach-list message must contain no space or parseInt throws.
            	int subTemp = Integer.parseInt(temp.substring(temp.indexOf(" ") + 1, temp.length())) -1;

                Log.d(logTag, "current page : " + currentPage);
                Log.d(logTag, "pageNum : " + subTemp);

				// Picking the current page again only closes the dialog.
				if(currentPage != subTemp){

					currentPage = subTemp;

	                int start = getPrefetchStart(currentPage);
	                int end = getPrefetchEnd(currentPage);

					String key = pageKeys.get(currentPage);
					Bitmap bitmap = getCachedBitmap(key);
					if(bitmap == null) {
						bitmap = secondCache.get(key);
					}

					// Cached and already pending: show it at once, keep only the cached entries
					// that are pending within the new window, and requeue the window.
					if(bitmap != null && pendingKeys.contains(pageKeys.get(currentPage))) {

						showPageImage(pageKeys.get(currentPage));

						List<String> keepPlan = new ArrayList<String>();
						String pkey;

						// Runs from start up to but not including end, while downloadPageRange
						// includes end.
						for (int i = start; i < end; i++) {
							pkey = pageKeys.get(i);

							if ( pendingKeys.contains( pkey ) ) {
								keepPlan.add(pkey);
							}
						}

						// 유지할 페이지를 제외한 캐시를 비운다.
						synchronized (cacheLock) {
							ArrayList<String> cacheList = new ArrayList<String>();

							for (String cachedKey : imageCache.keySet()) {
								if ( keepPlan.contains(cachedKey) == false ) {
									cacheList.add(cachedKey);
								}
							}

							int nItem = cacheList.size();
							while(--nItem >= 0) {
								imageCache.remove(cacheList.get(nItem));
							}
							Log.d(logTag, "imageCacheList Count" + imageCache.size());
						}
						pendingKeys.clear();

						Log.d(logTag, "downloadImageIfNotExist called");
						// Every window key is queued again; only those in neither cache are
						// downloaded, at priority 9.
						for (int i = start; i < end; i++) {
							pendingKeys.addLast(pageKeys.get(i));
							String pageKey = pageKeys.get(i);
							Bitmap cached = getCachedBitmap(pageKey);
							if (cached == null) {
								cached = secondCache.get(pageKey);
							}
							if (cached == null) {
								startPageDownload(pageKeys.get(i), 9);
							}
						}
					} else {
						// Otherwise the window is rebuilt from scratch and needsCacheRefresh makes
						// the first finished download refresh the display.
						showDownloadDialog();

						clearImageCache();
						pendingKeys.clear();
						needsCacheRefresh = true;

						Log.d(logTag, "downloadImage called");
						downloadPageRange(currentPage, start, end);
					}

				}
				dialog.dismiss();
                Log.d(logTag, "TEST -- TEST : " + currentPage);
				Log.d(logTag, "바로가기 선택 페이지 : " + currentPage);
			}
        });

        AlertDialog dlg = b.create();
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        // The dialog sits at the bottom left for "start" and bottom right for "end", 10 px in from
        // the side.
        lp.gravity = "start".equals(mode) ? Gravity.LEFT | Gravity.BOTTOM : Gravity.RIGHT | Gravity.BOTTOM;
        lp.x = 10;
        dlg.show();
    }

    /**
     * Appends the form-encoded key to the client's connectLocation, or to baseUrl plus
     * "/ctrl/result.aspx?fileName=" when that is empty. Example: key "a b/c" becomes "a+b%2Fc".
     */
    public final String buildPageUrl(String key) throws UnsupportedEncodingException {
        String location;
        if (!Utils.nullToEmpty(dataLoader.connectLocation).isEmpty()) {
            Log.d(logTag, "connectLocation exists : " + dataLoader.connectLocation);
            location = dataLoader.connectLocation;
        } else {
            location = Utils.nullToEmpty(baseUrl) + "/ctrl/result.aspx?fileName=";
            Log.d(logTag, "connectLocation not exists");
        }
        return location + URLEncoder.encode(key, "UTF-8");
    }

    public final void evictPreviousPage(int page) {
        // Moving forward, the page preloadCount behind leaves the window. Example: preloadCount 1
        // and page 5 evict page 4. Nothing happens while the queue is empty.
        if (page >= preloadCount && pendingKeys.size() > 0) {
            try {
                if (!isEvicting) {
                    isEvicting = true;
                    String key = pageKeys.get(page - preloadCount);
                    Bitmap bitmap = getCachedBitmap(key);
                    if (bitmap != null) {
                        // The bitmap moves to secondCache before leaving imageCache so the page
                        // can still be shown without a download.
                        cacheSecondBitmap(key, bitmap);
                    }
                    synchronized (cacheLock) {
                        imageCache.remove(key);
                    }
                    pendingKeys.remove(key);
                    isEvicting = false;
                } else {
                    // Busy: retried through mainHandler what 20 with the page in arg1, after page
                    // + 50 ms.
                    Message message = new Message();
                    message.what = 20;
                    message.arg1 = page;
                    mainHandler.sendMessageDelayed(message, page + 50);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = 20;
                message.arg1 = page;
                mainHandler.sendMessageDelayed(message, page + 50);
            }
        }
    }

    public final void evictNextPage(int page) {
        // Moving backward, the page preloadCount ahead leaves the window; page must lie strictly
        // between preloadCount and size minus preloadCount. Example: preloadCount 1, 10 keys, page
        // 5 evicts page 6.
        if (page > preloadCount && page < pageKeys.size() - preloadCount && pendingKeys.size() > 0) {
            try {
                if (!isEvicting) {
                    isEvicting = true;
                    String key = pageKeys.get(preloadCount + page);
                    Bitmap bitmap = getCachedBitmap(key);
                    if (bitmap != null) {
                        cacheSecondBitmap(key, bitmap);
                    }
                    synchronized (cacheLock) {
                        imageCache.remove(key);
                    }
                    pendingKeys.remove(key);
                    isEvicting = false;
                } else {
                    // Busy: retried through what 19 the same way.
                    Message message = new Message();
                    message.what = 19;
                    message.arg1 = page;
                    mainHandler.sendMessageDelayed(message, page + 50);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = 19;
                message.arg1 = page;
                mainHandler.sendMessageDelayed(message, page + 50);
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names, so the caller's values are used.
     */
    public void prefetchAhead(int currentPage, int pageCount, int preloadCount) {
    	evictPreviousPage(currentPage);

    	// Queues the far edge of the forward window. Example: page 5, preloadCount 2, 10 pages
    	// queue page 6; near the end the last page is used.
    	int pageNo = Math.min((currentPage - 1) + preloadCount, pageCount - 1);
        String key = pageKeys.get(pageNo);
        // Skipped when the queue is empty or its last key is already this one.
        if ( pendingKeys.size() > 0 && key.equals(pendingKeys.getLast()) == false ) {
            pendingKeys.addLast(key);
            startPageDownload(key, null);
        }
    }

    public void prefetchBehind(int currentPage, int totalPageCount) {
    	// Queues the far edge of the backward window, never below 0. Example: page 5 and count 2
    	// queue page 4.
    	int pageNo = Math.max(0, currentPage - totalPageCount + 1);
    	Log.d(logTag, "Cache added for " + pageKeys.get(pageNo));

    	String key = pageKeys.get(pageNo);
        // Skipped when the queue is empty or its first key is already this one; eviction of the
        // forward edge follows.
        if ( pendingKeys.size() > 0 && key.equals(pendingKeys.getFirst()) == false ) {
            pendingKeys.addFirst(key);
            startPageDownload(key, null);
        }

        evictNextPage(currentPage);
    }

    public final void logDownloadEnd(String func) {
		Log.d(logTag, "END : " + func);
    }

    /**
     * Fetches one page image and returns it, or returns null and leaves the reason in
     * statusHelper; each failure path sets the error code before returning.
     */
    public final Bitmap downloadBitmap(String url) {

		Log.d(logTag, "START : getImageFromURL()");
		Log.d(logTag, "Download Start : " + url);

		statusHelper.setLastError(0);

		final HttpGet request = new HttpGet(url);

		try {

			final HttpResponse response = openHttpResponse(url);

			final int statusCode = response.getStatusLine().getStatusCode();

			// Only 200 is accepted; any other status, for example 404, records error 2 and returns
			// null.
			switch (statusCode) {

				case HttpStatus.SC_OK:
					break;

				default:
					String strError = "ImageDownloader Error " + Integer.toString(statusCode) + " while retrieving bitmap from " + url;
					Log.d(logTag, strError);

					statusHelper.setLastError(2);

					logDownloadEnd("getImageFromURL() error 1");

					return null;

			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in = null;

				try {
					in = entity.getContent();

					// The Content-Type decides the path: "octet-stream" or "image" is decoded,
					// "text/xml" carries a server error message, and anything else is error 2.
					Header[] h = response.getHeaders("Content-Type");

					if(h != null && h.length > 0) {
						final String ctstr = h[0].getValue();
						Log.d(logTag, "Content-Type : " + ctstr);

						final String contentType = Utils.nullToEmpty(ctstr);

						if(contentType.indexOf("octet-stream") > -1 || contentType.indexOf("image") >= 0) {

							int nContentLength = 0;
							int imgWidth = -1;
							int imgHeight = -1;

							Header[] ctlength = response.getHeaders("Content-Length");

							// Content-length 값을 받기위한 코드
							if(ctlength != null && ctlength.length > 0) {
								// A missing header leaves 0, an empty one becomes -1; either value
								// stops the encrypted path below.
								String strTemp = ctlength[0].getValue();
								strTemp = Utils.defaultIfEmpty(strTemp, "-1");
								nContentLength = Utils.toInt(strTemp);

								Log.d(logTag, "contentLength : " + nContentLength);
							}

							// Optional "width,height" header, for example "2480,3508"; with both
							// values positive Utils.calculateInSampleSize chooses the sample size,
							// otherwise the image decodes at full size.
							Header[] ctImgSizes = response.getHeaders("Image-Size");

							if(ctImgSizes != null && ctImgSizes.length > 0)	{

								String strTemp = ctImgSizes[0].getValue();
								strTemp = Utils.nullToEmpty(strTemp);

								String[] strSize = strTemp.split(",");

								if(strSize != null && strSize.length == 2)
								{
									strTemp = Utils.defaultIfEmpty(strSize[0], "-1");
									imgWidth = Utils.toInt(strTemp);

									strTemp = Utils.defaultIfEmpty(strSize[1], "-1");
									imgHeight = Utils.toInt(strTemp);

									Log.d(logTag, "imgWidth : " + imgWidth + ", imgHeight : " + imgHeight + " / " + url);
								}
							}

							int scaleSize = 1;

							if(imgWidth > 0 && imgHeight > 0)
							{
			            		scaleSize = Utils.calculateInSampleSize(DzImageViewer.this, imgWidth, imgHeight);
							}

							BitmapFactory.Options options;
		                    options = new BitmapFactory.Options();

		                    options.inSampleSize = scaleSize;
							options.inPurgeable = true;
							options.inDither = true;
							// RGB_565 uses 2 bytes per pixel and drops alpha.
							options.inPreferredConfig = Bitmap.Config.RGB_565;

		                    Log.d(logTag, "getImageFromURL(inSampleSize) : " + scaleSize);

							Bitmap bmap = null;
	                        InputStream stream = null;

							try {
								// BitmapFactory may call skip on the stream; the wrapper makes
								// each skip cover the full requested count.
								stream = new SkippingInputStream(in);

								// A non-empty ivParam means the body is encrypted and must be
								// decrypted into a buffer sized by Content-Length, so a body
								// without a positive length yields no bitmap.
								if(ivParam.length() > 0)
								{
									if (nContentLength > 0 )
									{
										byte[] buf;
										try {
											// A buffer too large for the heap is caught and gives
											// a null bitmap instead of ending the thread.
											buf = new byte[nContentLength];
										} catch (OutOfMemoryError oom) {
											Log.d(logTag, "contentLength too large : " + nContentLength);
											buf = null;
										}
										// CBC with PKCS5 padding yields 1 to 16 bytes fewer than
										// the ciphertext, so a buffer of Content-Length bytes
										// holds the whole plaintext; only the bytes actually read
										// are decoded.
										int nReadSize = (buf != null) ? readDecrypted(stream, buf) : 0;

										if (nReadSize > 0) {
											bmap = BitmapFactory.decodeByteArray(buf, 0, nReadSize, options);
											Log.d(logTag, "bitmap Load OK");
										} else {
											bmap = null;
										}
									}
									else
									{
										bmap = null;
									}
								}
								else
								{
									// The unencrypted body is decoded straight from the stream; a
									// null result throws in the log line and ends in the catch
									// with a null bitmap.
									bmap = BitmapFactory.decodeStream(stream, null, options);

									Log.d(logTag, "nContentLength :: " + nContentLength + " / " + bmap.getWidth() + " / " + bmap.getHeight());
		                            Log.d(logTag, "ivParam.length() = 0, bitmap Load OK");
								}

								logDownloadEnd("getImageFromURL()");
							} catch (Exception e) {
								e.printStackTrace();
						  	} finally {
								if (stream != null) {
	                                try {
										stream.close();
									} catch (Exception e) {
	                                    e.printStackTrace();
									}
								}
							}

							Log.d(logTag, "Download Complete : " + url);
							return bmap;

						} else {

							if(contentType.indexOf("text/xml") > -1)
							{
								// 에러 메세지 얻어옴
								String decode = dataLoader.parseMessage(in);
								statusHelper.setLastError(999, decode);
							} else {
								statusHelper.setLastError(2);
							}
							Log.d(logTag, "It's not image.");
							logDownloadEnd("getImageFromURL() error 2");

						}
					}

					else{

						statusHelper.setLastError(2);
						Log.d(logTag, "Content-Type is empty");

						logDownloadEnd("getImageFromURL() error 3");
					}
				} catch (Exception e) {

					e.printStackTrace();
					request.abort();

					statusHelper.setLastError(2);
					logDownloadEnd("getImageFromURL() error 4");
					Log.d(logTag, "getImageFromURL() error 4");
				} finally {
		        	if (in != null) {
		        		try {
		        			in.close();
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        	}
		        	// Releases the connection back to the client once the body is done.
		        	entity.consumeContent();
				}

				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			request.abort();
			statusHelper.setLastError(2);

			logDownloadEnd("getImageFromURL() error 5");
			Log.d(logTag, "getImageFromURL() error 5");
			return null;
		}

        // Reached only when the response has no entity.
        logDownloadEnd("getImageFromURL() error 6");
        Log.d(logTag, "getImageFromURL() error 6");

        return null;
    }

	/**
	 * Returns the current page's bitmap from either cache, or null when the index is out of range
	 * or neither cache has it.
	 */
	public Bitmap getCurrentPageImage() {
    	Bitmap cur = null;

    	Log.d(logTag, "!getCurrentPageImage +\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Get image : " + currentPage + ", \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
    	if(currentPage >= 0 && currentPage < pageKeys.size()) {
            String key = pageKeys.get(currentPage);

            cur = getCachedBitmap(key);
            Bitmap c;

            // An imageCache hit is copied into secondCache so the page survives the next
            // clearImageCache.
            if(cur != null) {
            	cacheSecondBitmap(key, cur);
            } else {
            	c = secondCache.get(key);

            	if(c != null)
            	{
                   Log.d(logTag, "!getCurrentPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Got image from secondCache : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
                   cur = c;
            	} else {
            		   Log.d(logTag, "!getCurrentPageImage \u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b Got image NOT FOUND : " + currentPage + "\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b\u203b");
            		   Log.d(logTag, "Cache된 이미지도 없고, download 목록에도 없다면 댜운로드를 한다.");

            		   Message message;

            		   // A miss in both caches posts what 10 to mainHandler after 10 ms.
            		   message = new Message();
                       message.what = 10;
                       mainHandler.sendMessageDelayed(message, 10);
            	}
            }
        }

        return cur;
    }

    /**
     * imageCache is a plain HashMap written by download threads, so reads take the same lock.
     */
    public Bitmap getCachedBitmap(String key) {
        synchronized (cacheLock) {
            return imageCache.get(key);
        }
    }

    public Bitmap getDisplayedBitmap() {
        imageView.invalidate();
        // The cast assumes the view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable != null) {
            return drawable.getBitmap();
        }
        return null;
    }

    /**
     * Builds a decrypting AES/CBC/PKCS5Padding cipher; any failure is logged and null is returned,
     * so callers must handle a null result.
     */
    public final Cipher createCipher(String ivParam)
    {
            Cipher cipher = null;

            // Both byte arrays use the platform default charset; the IV must come out at exactly
            // 16 bytes or init throws.
            byte[] iv = cipherKeySeed.getBytes();
            byte[] param = ivParam.getBytes();

            try
            {
            	final SecretKeySpec secretKey = new SecretKeySpec(iv, "AES");
                final AlgorithmParameterSpec ivSpec = new IvParameterSpec(param);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, secretKey, ivSpec);

            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }

            return cipher;
    }

    /**
     * Only dismisses; the dialog object is kept for the next showDownloadDialog.
     */
    public void hideDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            Log.d(logTag, "showImageDownLoadinDlg : DISMISS");
        }
    }

    public void showDownloadDialog() {
        // Built once and reused; onPause sets it to null, so the next call builds a fresh one.
        if (downloadDialog == null) {
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setOnCancelListener(this);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setCancelable(false);
            downloadDialog.setMessage(statusHelper.getImageDownloadingMessage());
        }
        downloadDialog.show();
        Log.d(logTag, "showImageDownLoadinDlg : SHOWING");
    }

    /**
     * Executes one GET with a fresh client whose https scheme on port 443 uses a TLS socket
     * factory; a new context and client are built on every call.
     */
    @SuppressLint("TrulyRandom")
    public HttpResponse openHttpResponse(String url) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults.
        sslContext.init(null, null, new SecureRandom());
        AbstractHttpClient client = new DefaultHttpClient();
        SSLSocketFactory factory = new TlsSocketFactory(sslContext);
        // Apache's browser-compatible verifier checks the host name against the certificate,
        // accepting wildcard names across subdomain levels.
        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        ClientConnectionManager connectionManager = client.getConnectionManager();
        connectionManager.getSchemeRegistry().register(new Scheme("https", factory, 443));
        // The second client is built on the first one's connection manager and params so the https
        // registration above takes effect.
        return new DefaultHttpClient(connectionManager, client.getParams()).execute(new HttpGet(new URI(url)));
    }

    /**
     * Decrypts the stream into buf and returns how many bytes were written; a fresh cipher is
     * created each call because CBC carries state.
     */
    public int readDecrypted(InputStream is, byte[] buf) {
        Cipher aesCipher = createCipher(ivParam);

        CipherInputStream deciStream   = new CipherInputStream(is, aesCipher);
        byte[] readBuf = new byte[65535];
        int nLength = 0;
        int nRead =0 ;

        try {
            // Each read is capped by both the chunk size and the space left in buf. Example: a
            // 100000-byte buffer takes 65535 bytes, then at most 34465.
            while (nLength < buf.length
                    && (nRead = deciStream.read(readBuf, 0, Math.min(readBuf.length, buf.length - nLength))) != -1) {
                // 버퍼에 저장된 데이터를 byte형 배열에 저장함
            	System.arraycopy(readBuf, 0, buf, nLength, nRead);
                nLength += nRead;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, "decodeBitmap() Error : " + ex.getMessage());
        } finally {
        	try {
        		deciStream.close();
        	} catch(Exception ex){

            }
        }
        Log.d(logTag, "decodeBitmap() Load OK");

        // After a read error the bytes decrypted so far are still returned, so the caller may
        // decode a partial image.
        return nLength;
    }

    /**
     * Empties imageCache under the lock; secondCache is left untouched.
     */
    public final void clearImageCache()
    {
        synchronized(cacheLock) {
            ArrayList<String> cacheList = new ArrayList<String>();

            for(String key : imageCache.keySet()) {
                cacheList.add(key);
            }

            int nItem = cacheList.size();
            while(--nItem >= 0) {
                imageCache.remove(cacheList.get(nItem));
            }
            imageCache.clear();
        }

        // Read outside the lock, so the logged size may already include newer downloads.
        Log.d(logTag, "imageCacheList Count" + imageCache.size());
    }

	/**
	 * Restarts downloading for a window: pages from cur to end inclusive, then from just behind
	 * cur back down to start, skipping pages already cached.
	 */
	public void downloadPageRange(int cur, int start, int end) {
		Log.d(logTag, "downloadImage called _1");

		// shutdownNow interrupts downloads of the old window; a new pool of preloadCount * 3
		// threads takes the new work, so preloadCount must be at least 1.
		if(threadPool != null) {
			threadPool.shutdownNow();
			threadPool = null;
		}

		Log.d(logTag, "downloadImage called _2");

		threadPool = Executors.newFixedThreadPool(preloadCount * 3);

		Log.d(logTag, "downloadImage called _3");

		// Forward pass checks only imageCache. Example: preloadCount 1, cur 4, 10 pages: page 4 at
		// priority 10, page 5 at 9 together with page 3 at 9.
		for(int i=cur; i<= end; i++){
			String pKey = pageKeys.get(i);
			Log.d(logTag, "pageKey value is : " + pKey);

			// 이미 캐쉬에 들어있을 경우
			if(getCachedBitmap(pKey) != null) {
				Log.d(logTag, "imageCashList is not null bmp");
			} else {
				pendingKeys.addLast(pageKeys.get(i));

				Log.d(logTag, "~~~ startDownloadImageThread call cur is : " + cur);

				pendingKeys.addLast(pageKeys.get(i));

				if(i == cur) {
					startPageDownload(pageKeys.get(i), Thread.MAX_PRIORITY);
				} else if( i == cur + 1) {

					// The page just ahead and the page just behind cur share priority 9, so both
					// neighbours arrive before the rest of the window.
					startPageDownload(pageKeys.get(i), 9);

					if((i - 2) >= 0) {

						startPageDownload(pageKeys.get(i - 2), 9);
						pendingKeys.addLast(pageKeys.get(i - 2));
					}
				} else {
					// Pages further ahead get priority 8.
					startPageDownload(pageKeys.get(i), 8);
				}
				Log.d(logTag, "다음페이지 [" + i + "]번째 쓰레드 시작 URL: " + pageKeys.get(i));
			}
		}

		// The page just behind cur was already requested by the forward pass, so the backward pass
		// starts two back. On the last page the forward pass does not reach cur + 1, so it starts
		// one back. Example: cur 9 of 10, start 8 queues page 8.
		int prev = (cur - 2);

		if(cur >= (pageCount - 1)) {
			prev = (cur - 1);
		}

		for(int i=prev; i >= start; i--) {
			String pKey = pageKeys.get(i);

			// The backward pass skips pages held by either cache.
			if(getCachedBitmap(pKey) != null || secondCache.get(pKey) != null) {
				continue;
			} else {
				Log.d(logTag, "~~~ startDownloadImageThread2 call cur is : " + cur);
				pendingKeys.addLast(pageKeys.get(i));

				startPageDownload(pageKeys.get(i), 8);
				Log.d(logTag, "다음페이지 [" + i + "]번째 쓰레드 시작 URL: " + pageKeys.get(i));
			}
		}
	}

	/**
	 * Called instead of recreating the activity, so the image is refitted here and the zoom button
	 * hidden.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        imageView.resetMatrix();
        imageView.fitImage();
        // Cleared so the view lays out again for the new size.
        imageView.layoutDone = false;
        hideRatioButton();

        setButtonsClickable(true);
    }

    /**
     * Only id 100 builds a dialog; unlike showDownloadDialog this one is cancelable, and
     * cancelling ends the activity through onCancel.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id != 100) {
            return null;
        }
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setOnCancelListener(this);
        downloadDialog.setMessage(statusHelper.getImageDownloadingMessage());
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);
        return downloadDialog;
    }

    @Override
    public void onPause() {
        Log.d(logTag, "onPause() CALL==============================");
        // Dismissed and dropped so no dialog window outlives the paused activity;
        // showDownloadDialog builds a new one later.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        super.onPause();
        // The flip view follows the activity lifecycle through onPause and onResume.
        pageFlipView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageFlipView.onResume();
    }

    @Override
    public void onStart() {
        // Discards any managed dialog with id 100 still showing when the activity starts.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            removeDialog(100);
        }
        super.onStart();
    }

    /**
     * INVISIBLE keeps the bars' layout space, so the image does not move when they are hidden.
     */
    public void setControlsVisible(boolean visible) {

		if(titleBar != null) titleBar.setVisibility((visible)?View.VISIBLE:View.INVISIBLE);
		if(toolBar != null) toolBar.setVisibility((visible)?View.VISIBLE:View.INVISIBLE);
    }

	/**
	 * Returns imageView.sideInset unchanged; getZoomValue returns the same value truncated to int.
	 */
	public float getEdgeMargin() {
		return imageView.sideInset;
	}

	// 컬이 끝나면 넘긴 페이지를 현재 페이지로 한다.
	public void finishPageFlip() {
		// A flip from the left moves back one page, not below 0; otherwise the page moves forward
		// if one exists. Each direction then prefetches in its direction.
		if (pageFlipView.flipEngine.flipFromLeft) {
			pageFlipView.flipEngine.flipFromLeft = false;
			if (currentPage > 0) currentPage--;
			refreshCurrentPage();
			prefetchBehind(currentPage, preloadCount);
		} else if (currentPage + 1 < pageCount) {
			currentPage++;
			refreshCurrentPage();
			prefetchAhead(currentPage, pageCount, preloadCount);
		}
		// Recorded after the move so it names the page now on screen.
		displayedPage = currentPage;
		// Sends message 1 to the image view's shared animation handler once the new page is set.
		ViewTouchImage.animHandler.sendEmptyMessage(1);
	}

	// 백그라운드로 받은 페이지: 뷰가 기다리던 현재 페이지면 표시한다.
	public void applyPendingPage() {
		// Only a view that asked for an update and is not curling is refreshed; the flag is
		// cleared first so one download causes one refresh.
		if (imageView.pendingUpdate && !imageView.curlActive) {
			imageView.pendingUpdate = false;
			updateCurrentPageImage();
		}
	}

	// 캐시에도 다운로드 목록에도 없는 페이지 하나를 받는다.
	public void downloadPage(int page) {
		// Queued at the front so it counts as pending before its thread starts.
		String key = pageKeys.get(page);
		if (getCachedBitmap(key) == null && !pendingKeys.contains(key)) {
			pendingKeys.addFirst(key);
			startPageDownload(key, null);
		}
	}

	public int getZoomValue() {
		return (int)imageView.sideInset;
	}

	public void hideRatioButton() {

		ratioButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The message comes from a string resource looked up by name; an unknown name gives identifier
	 * 0 and getString throws.
	 */
	public void showFirstPageToast() {
		String message;
		if (statusHelper.context != null) {
			int identifier = statusHelper.context.getResources().getIdentifier("dzmsg_first_page", "string", statusHelper.context.getPackageName());
			message = statusHelper.context.getResources().getString(identifier);
		} else {
			message = "";
		}

		showToast(this, message);
	}

	public void showLastPageToast() {
		String message;
		if (statusHelper.context != null) {
			int identifier = statusHelper.context.getResources().getIdentifier("dzmsg_last_page", "string", statusHelper.context.getPackageName());
			message = statusHelper.context.getResources().getString(identifier);
		} else {
			message = "";
		}
		showToast(this, message);
	}

	/**
	 * Reuses the static toast so a new message replaces the current one.
	 */
	public final void showToast(Context context, String message) {

		if(sharedToast == null) {
			sharedToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		} else {
			sharedToast.setText(message);
		}
		sharedToast.show();
	}

	/**
	 * Any progress dialog this activity cancels ends the activity; only the one from
	 * onCreateDialog can be cancelled by the user.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/**
	 * Negative velocity goes back a page, positive forward, and zero does nothing.
	 */
	public void onSwipe(float velocity) {
		if (velocity < 0.0F) {
			prevPage();
		} else if (velocity > 0.0F) {
			nextPage();
		}
	}

	/**
	 * Shows "current / total" with a 1-based page, for example index 2 of 10 as "3 / 10". Without
	 * pages it shows the no-pages message, and the ratio button is visible only while the image is
	 * zoomed.
	 */
	public void updatePageText() {

		String text = "";

		if(pageCount > 0) {
			text = Integer.toString(currentPage + 1) + " / " + Integer.toString(pageCount);
		}

        if(statusHelper != null && text != null && text.trim().length() == 0) {
            text = statusHelper.getNoPagesMessage();
        }

		pageText.setText(text);

        if(imageView.hasZoom()){
            ratioButton.setVisibility(View.VISIBLE);
        } else {
        	hideRatioButton();
        }
	}

    public boolean isCurlEffect(){
    	return effectMode == PageNavigationEffect.PAGE_NAVIGATION_EFFECT_CURL;
    }

	/**
	 * False on the last page; otherwise true when either cache holds the next page.
	 */
	public boolean hasNextPageCached() {
		if(currentPage >= pageCount-1){
			return false;
		}

		String key = pageKeys.get(currentPage + 1);

		return (getCachedBitmap(key) != null) || (secondCache.get(key) != null);
	}

	/**
	 * False on the first page; otherwise true when either cache holds the previous page.
	 */
	public boolean hasPrevPageCached() {
		if(currentPage <= 0) {
			return false;
		}

		String key = pageKeys.get(currentPage - 1);
		Log.d(logTag, "mImageCurrentPage - 1 = " + (currentPage - 1) + ", imageCacheList has = " + (getCachedBitmap(key) != null) + ", secondCache has = " + (secondCache.get(key) != null));

		return (getCachedBitmap(key) != null) || (secondCache.get(key) != null);
	}

    /**
     * Adds a bitmap to secondCache; above 20 entries one is removed first, so the map holds at
     * most 21. The removed entry is the first in HashMap iteration order, not the oldest.
     */
    public final void cacheSecondBitmap(String key, Bitmap b){
    	try
    	{
	    	if(secondCache.size() > 20) {
	    		secondCache.remove(secondCache.keySet().toArray()[0]);
	    	}

	    	secondCache.put(key, b);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Example: preloadCount 2 and page 1 give 0, since the start never goes below the first page.
     */
    public int getPrefetchStart(int cur){
    	return Math.max(0, (cur - preloadCount));
    }

    /**
     * Example: preloadCount 2, page 8 and 10 pages give 9, since the end never passes the last
     * page.
     */
    public int getPrefetchEnd(int cur){
    	return Math.min(cur + preloadCount, pageCount - 1);
    }

    // skip()이 0을 돌려줘도 한 바이트씩 읽어서 요청한 만큼 건너뛰도록 보장한다.
    public static class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream stream) {
            super(stream);
        }

        /**
         * Skips exactly n bytes unless the stream ends first; the return value is the count
         * actually skipped.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalSkipped = 0L;
            while (totalSkipped < n) {
                long skipped = in.skip(n - totalSkipped);
                // When the underlying skip makes no progress, one byte is read instead; -1 means
                // end of stream and stops the loop.
                if (skipped == 0L) {
                    if (read() < 0) {
                        break;
                    }
                    skipped = 1L;
                }
                totalSkipped += skipped;
            }
            return totalSkipped;
        }
    }
}
