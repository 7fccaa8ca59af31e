/*
 * Runs a tile-based tower-defense game on a 16 by 12 grid of 24-pixel tiles, together with its
 * home, level-select, weekly-game, instructions and high-score screens. An integer mode in mMode
 * decides what onDraw paints, what update advances and how touches are read. setMode is the single
 * place that changes the mode and adjusts timers, music and the username field. Each onDraw queues
 * a RefreshHandler message 50 ms later, whose handler calls update and then invalidate, so drawing
 * and game ticks alternate. onResume and onPause load and release bitmaps, sounds, the wake lock
 * and music, and restore or save the game in prefs, which must be assigned before onResume.
 */
package com.teltedex.plox_lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Main View for the Plox! Lite application. 
 *
 * This class contains methods and variables for determined the game logic, drawing 
 * the frame to the canvas, resource allocation, and sound handling.
 */
public class PloxView extends View {
	//Constants to Describe the Modes of Operation of the Application
	public static final int INTRO = 13;

	/**
	 * Mode that slides the menu back in over the game and ends at HIGH_SCORES. The numeric order
	 * of all modes matters: values below HOME_SCREEN (PAUSE, TRANSITION, RUNNING, LOSE, WIN,
	 * WAVE_DONE) draw the game board, and values of HOME_SCREEN and above let setMode and
	 * toggleMute play the music.
	 */
	public static final int TRANSITION_HIGH = 11;

	/**
	 * Like TRANSITION_HIGH, but update ends this slide at HOME_SCREEN.
	 */
	public static final int TRANSITION_HOME = 12;

    /** The game has reached the first transition screen. */
    public static final int TRANSITION = 1;

    /** The game is pause. */
    public static final int PAUSE = 0;

    /** The game is running. */
    public static final int RUNNING = 2;

    /** The user has lost the game */
    public static final int LOSE = 3;

    /** The user has won the game. */
    public static final int WIN = 4;

    /** The wave of enemies has been completed and we are waiting for the next. */
    public static final int WAVE_DONE = 5;

    /** We are on the homescreen of the game. */
    public static final int HOME_SCREEN = 6;

    /** The Level Select screen to choose the map to play. */
    public static final int LEVEL_SELECT = 7;

    /**
     * Screen for browsing downloaded weekly levels. The touch handler treats it like the other
     * menu screens, so the side buttons work here too.
     */
    public static final int WEEKLY_GAME = 8;

    /** The game instructions. */
    public static final int INSTRUCTIONS = 9;

    /**
     * Shows mHighScores, or a loading or failure message while the download is running or has
     * failed.
     */
    public static final int HIGH_SCORES = 10;

    /** The magic "tag" of the application used for printing debug messages to LogCat. */
    public static final String TAG = "PloxView";

    /** The next mode for the game to go to when transitioning to a new page. */
    public static final int NEXT_MODE = -1;

	/** Package name used for resource lookups. */
	public static final String PROJ = "com.teltedex.plox_lite";
	
	/**
	 * Text and overlay paints. loadImages replaces them with configured ones and releaseImages
	 * sets them to null, so they can only be used while images are loaded.
	 */
	private Paint goPaint = new Paint();
	private Paint wavePaint = new Paint();
	private Paint lifePaint = new Paint();
	private Paint scoresPaint = new Paint();
	private Paint pricePaint = new Paint();
	private Paint upgradePaint = new Paint();
	private Paint circlePaint = new Paint();
	
	/**
	 * Set by the host. setMode shows it on LOSE and WIN and hides it otherwise, and onResume can
	 * call setMode, so it must be non-null before the first onResume.
	 */
	public EditText mUsernameText = null;

	//Loads game data, images and sounds on a separate thread
	private Thread imageLoader = null;

	//Plays background music
	private MediaPlayer mMediaPlayer = null;

	//Controls phone wake time
	private PowerManager mPM = null;
	/**
	 * Acquired in onResume only while mPM is null. onPause releases it and clears mPM, so every
	 * resume creates a new lock.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	//Dialog box used for loading data
	private ProgressDialog mProgressDialog = null;

	/**
	 * Fade-in for the intro image. onDraw creates it on demand while the mode is INTRO, and
	 * setMode drops it once the mode leaves INTRO.
	 */
	private AlphaAnimation alphaAnim = null;

	/**
	 * Milliseconds between the end of one wave and the next, measured from mLastWaveSent in
	 * update.
	 */
	private static final int TIME_BETWEEN_WAVES = 3000;

	// Screen Variables

	//Controls the amount of time between updates
	private RefreshHandler mRedrawHandler = new RefreshHandler();

	//Controls the current transition page and related variables
	private int mMode = HOME_SCREEN;
	/**
	 * Mode before the last setMode. onDraw uses it to keep the lose or win dialog and the right
	 * menu page visible during transitions, and setMode uses it to restore spawn timing after a
	 * pause.
	 */
	private int mModePrev = HOME_SCREEN;
	/**
	 * Target of setMode(NEXT_MODE). onResume sets it, and the intro hands over to it when the fade
	 * has ended.
	 */
	private int mNextMode = HOME_SCREEN;
	/**
	 * Time of the last mode change in ms. The transition slides and the PAUSE and RUNNING
	 * bookkeeping are computed from it.
	 */
	private long mModeTime = 0;
	/**
	 * Index into instructions_frames, kept within 0..4 by the touch handler.
	 */
	private int mInstructionsPage = 0;

	// Game Status Variables

	//Controls the sizes of the map
	private static final int mXTileCount = 16;
	/**
	 * With 16 columns of 24-pixel tiles, the board spans x from 0 to 383. A touch whose x/24 is 16
	 * or more lands in the side panel.
	 */
	private static final int mYTileCount = 12;
	private static final int mTileSize = 24;
	/**
	 * Vertical pixel shift added to most board drawing.
	 */
	private static final int mYOffset = 2;

	/**
	 * Created on the loader thread and released in onPause. playSound checks it for null.
	 */
	private SoundPool mSoundPool = null;
	/**
	 * Maps a tower type index (0..3) to the sample id returned by SoundPool.load, so
	 * playSound(type) plays that tower's shot.
	 */
	private HashMap<Integer, Integer> mSoundMap = new HashMap<Integer, Integer>();

	//Holds the life,money,score,and wave information for the current game
	private int mLives = 20;
	private int mMoney = 0;
	private int mScore = 0;
	/**
	 * -1 before any game. initNewGame sets it to 0, and from then on it indexes mLevelType.waves.
	 */
	private int mWave = -1;
	/**
	 * Enemies of the current wave already spawned, compared against the wave's count.
	 */
	private int mNumEnemiesSent = 0;
	private long mLastEnemySent = 0;
	/**
	 * Time from the last spawn to the moment of pausing. It is saved so that spawn spacing
	 * survives a pause, and setMode subtracts it from the resume time.
	 */
	private long mLastEnemySentOffset = 0;
	/**
	 * Start of the current WAVE_DONE pause, used for the three-second countdown and the wave
	 * delay.
	 */
	private long mLastWaveSent = 0;

	//Level Settings
	private int mLevel = 0;
	/**
	 * Slide frame from 0 to 30. onDraw turns it into the background and button offsets of the menu
	 * animation.
	 */
	private int transition_slide = 0;

	// User Interaction Variables

	//Indicates which tower the user is placing, if any
	private int mPlacingType = -1;
	/**
	 * Tower dropped on the board and waiting for D-pad confirmation. It is not yet in mTowerList,
	 * has not been paid for and its tile is not yet checked.
	 */
	private Tower mPlacingTower = null;
	//Indicates the location of the cursor
	private Coordinate mCursorLoc = new Coordinate(0,0);
	//true if user is currently placing a tower, ready to be dropped down
	private boolean mPlacing = false;
	//true if user is currently upgrading a tower
	private boolean mUpgradeMode = false;
	//true if the main music is muted
	private boolean mMuted = false;

	/**
	 * 0 before the first drop, 1 after a tower is dropped, -1 once the first tower is confirmed.
	 * onDraw shows tutorial[mShowTutorial] while it is 0 or more, and update only advances RUNNING
	 * at -1.
	 */
	private int mShowTutorial = 0;

	/**
	 * Selected entry of mWeeklyList. It is used as the level when mLevel is 4.
	 */
	private int mWeeklyGameNum = 0;

	/**
	 * Blocks a second loading thread while one runs. It is set on the UI thread and cleared by the
	 * worker.
	 */
	private boolean mGameLoading = false;

	// Backend Data Holding Variables

	private Score[] mHighScores = null;

	/**
	 * Index is the type stored in Tower and Bullet. The same index selects the side-panel slot and
	 * the sound key.
	 */
	private TowerType[] mTowerTypes = null;
	/**
	 * Index is the enemy type number used in wave data. Type 6 becomes flying in Enemy.init.
	 */
	private EnemyType[] mEnemyTypes = null;
	/**
	 * The loaded level: starting money and lives, the path and the list of waves.
	 */
	private LevelType mLevelType = null;
	/**
	 * One entry per line of list.txt. releaseImages sets the entries to null after recycling their
	 * maps.
	 */
	private WeeklyGame[] mWeeklyList = null;

	//List of Enemies on the current path
	private LinkedList<Enemy> mEnemyList = new LinkedList<Enemy>();
	//Enemies playing their death animation
	private LinkedList<deadEnemy> mDeadEnemyList = new LinkedList<deadEnemy>();
	//List of all towers on the board
	private ArrayList<Tower> mTowerList = new ArrayList<Tower>();
	/**
	 * Bullets in flight. They are only drawn, because damage is applied at the moment of firing in
	 * Tower.update.
	 */
	private LinkedList<Bullet> mBulletList = new LinkedList<Bullet>();

	/**
	 * Free buildable tiles: the interior tiles, minus path tiles, minus built towers. addTower
	 * builds only on a member and removes it.
	 */
	private ArrayList<Coordinate> mCoordList = new ArrayList<Coordinate>();
	/**
	 * Tower selected for upgrade. The touch handler sets it whenever it turns mUpgradeMode on.
	 */
	private Tower mTowerInfo = null;

	//List of the non-flight path board coordinates on the current board
	private LinkedList<Coordinate> mMasterPath = new LinkedList<Coordinate>();
	/**
	 * Straight row-5 route used by flying enemies, rebuilt by loadData.
	 */
	private LinkedList<Coordinate> mFlightPath = new LinkedList<Coordinate>();

	//Start coordinate for enemies
	private Coordinate startLoc = new Coordinate(0,mYTileCount/2-1);

	// Static Graphics
    private static Paint mPaint = new Paint();
    /**
     * Static bitmaps filled by loadImages and set to null by releaseImages.
     */
    private static Bitmap[] maps = new Bitmap[4];
    private static Bitmap[] mini_maps = new Bitmap[4];
    private static Bitmap home_screen = null;
    private static Bitmap[] home_buttons = new Bitmap[4];
    private static Bitmap level_select = null;
    private static Bitmap level_select_demo = null;
    private static Bitmap level_select_overlay = null;
    private static Bitmap[] instructions_frames = new Bitmap[5];
    private static Bitmap high_scores_frame = null;
    private static Bitmap life_icon = null;
    private static Bitmap money_icon = null;
    private static Bitmap you_lose_dialog = null;
    private static Bitmap you_win_dialog = null;
    private static Bitmap difficulty_icons = null;
    private static Bitmap pause_image = null;
    private static Bitmap tower_base = null;
    private static Bitmap[] tower_bays = new Bitmap[5];
    private static Bitmap tower_bay_red = null;
    private static Bitmap tower_bay_active = null;
    private static Bitmap upgrade_bars = null;
    private static Bitmap upgrade_button_off = null;
    private static Bitmap upgrade_button_on = null;
    private static Bitmap upgrade_info_background = null;
    private static Bitmap damage_text = null;
    private static Bitmap range_text = null;
    private static Bitmap speed_text = null;
    private static Bitmap slow_text = null;
    private static Bitmap frame_image = null;
    private static Bitmap intro_image = null;
    private static Bitmap tower_place_fail = null;
    private static Bitmap wave_frame = null;
    private static Bitmap[] mute_icon = new Bitmap[2];
    private static Bitmap go_frame = null;
    private static Bitmap tower_movement = null;
    private static Bitmap[] tutorial = new Bitmap[2];
    private static Bitmap gotw_frame = null;
    private static Bitmap arrow_left = null;
    private static Bitmap arrow_right = null;
    
    /**
     * Set last in loadImages on the loader thread. onDraw draws nothing but the intro until it is
     * true.
     */
    private boolean imagesLoaded = false;
    private boolean introLoaded = false;
    /**
     * Set when the loader starts. The refresh handler clears it once images are loaded.
     */
    private boolean threadRunning = false;
    
    /**
     * Holds the saved game and the mute setting. onResume reads it without a null check.
     */
    public SharedPreferences prefs = null;
	
	/**
	 * Constructor used when the view is inflated from layout XML. It takes focus so that key
	 * events arrive.
	 */
	public PloxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPloxView();
        requestFocus();
	}

	/**
	 * Same as the two-argument constructor, with a default style.
	 */
	public PloxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPloxView();
        requestFocus();
	}
	
    /**
     * Only bitmaps are freed here. Sounds and music are released in onPause.
     */
    public void onDestroy() {
        Log.i(TAG,"Caught onDestroy()");
        
        if (imagesLoaded) {
        	releaseImages();
        }
    }
	
	/**
	 * Reacquires resources in a fixed order: the wake lock, then the intro bitmap and INTRO mode,
	 * then game data on this thread with images and sounds on a background thread, then the music
	 * player, and last the saved game.
	 */
	public void onResume() {
		Log.i(TAG,"Caught onResume()");
		
        if (mPM == null) {
	    	mPM = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
	        mWakeLock = mPM.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
	        mWakeLock.acquire();
        }
        
        // releaseImages clears introLoaded, so the intro plays again after every pause that
        // released images.
        if (!introLoaded) {
        	loadIntro();
        	setMode(INTRO);
        }
        
        if (!imagesLoaded) { //if images aren't already loaded...
        	// Runs here, not in the loader, because the restore below reads the tower types and
        	// the flight path.
        	loadData();
        	try {
	        	//load images
	        	imageLoader = new Thread() {
					public void run() {
				        loadImages();
				        loadSounds();
				    }
				};
			} catch (Exception e) {
				Log.i(TAG,"ImageLoader Thread Threw Exception: "+e.toString());
			}
			imageLoader.start();
			threadRunning = true;
        }
        
        //Initialize other resources
        
	    mMediaPlayer   = MediaPlayer.create(getContext(), R.raw.music);
	    mMediaPlayer.setLooping(true);
	    
	    int tmpMode = prefs.getInt("mMode", HOME_SCREEN);
	    mMuted = prefs.getBoolean("mMuted", false);
	    
	    // Only a game saved in RUNNING, PAUSE or WAVE_DONE is resumed. A saved LOSE, WIN or menu
	    // mode leads to the home screen.
	    if (tmpMode == RUNNING || tmpMode == PAUSE || tmpMode == WAVE_DONE) {
	    	mLevel = prefs.getInt("mLevel",0);
	    	mWeeklyGameNum = prefs.getInt("mWeeklyGameNum", 0);
	    	// initNewGame reloads the level and resets every list and counter, so the saved values
	    	// must be applied after it.
	    	initNewGame();
	    	mLives = prefs.getInt("mLives",20);
	    	mMoney = prefs.getInt("mMoney",200);
	    	mScore = prefs.getInt("mScore",0);
	    	mWave = prefs.getInt("mWave",-1);
	    	mNumEnemiesSent = prefs.getInt("mNumEnemiesSent",0);
	    	mLastEnemySentOffset = prefs.getLong("mLastEnemySentOffset",0);
	    	mShowTutorial = prefs.getInt("mShowTutorial",0);
	    	// Each tower is stored as "type,x,y,damageLevel,rangeLevel,delayLevel;". Removing its
	    	// tile from mCoordList stops another tower from being built there.
	    	String towers_text = prefs.getString("towers",null);
	    	if (towers_text != null) {
		    	String towers[] = towers_text.split(";");
		    	Tower tmp;
		    	for (String t : towers) {
		    		if (t.length() > 0) {
						tmp = new Tower(t);
						mTowerList.add(tmp);
						mCoordList.remove(new Coordinate(tmp.loc.x,tmp.loc.y));
		    		}
		    	}
	    	}
	    	
	    	// Each enemy is stored as "type,life,x,y,nextx,nexty,direction". Enemy(String) reads
	    	// the current wave's speed, which works because mWave was restored above.
	    	String enemy_text = prefs.getString("enemies",null);
	    	if (enemy_text != null) {
	    		String enemies[] = enemy_text.split(";");
	    		for (String e : enemies) {
	    			if (e.length() > 0) {
	    				mEnemyList.add(new Enemy(e));
	    			}
	    		}
	    	}
	    	// Music is not started here. When the intro ends, setMode plays music only for menu
	    	// modes, and these are game modes.
	    	setNextMode(tmpMode);
	    } else {
	    	setNextMode(HOME_SCREEN);
		    // Music starts at once for the home screen, unless mute was saved.
		    if (!mMuted) {
			    mMediaPlayer.start();
		    }
	    }
	}

	/**
	 * Freezes a running game, frees the wake lock, waits for the loader, drops bitmaps, sounds and
	 * music, and then saves the game unless the intro is still showing.
	 */
	public void onPause() {
        Log.i(TAG,"Caught onPause()");
        // The mode is assigned directly rather than through setMode, so the timers and the
        // username field are left as they are.
        if (mMode == PloxView.RUNNING) {
        	mMode = PloxView.PAUSE;
        }
        
        if (mWakeLock != null) {
	        mWakeLock.release();
	        mWakeLock = null;
        }

        if (mPM != null) {
        	mPM = null;
        }
        
        // Joining the loader first means releaseImages cannot run while loadImages is still
        // decoding. An interrupt only repeats the join.
        if (imageLoader != null) {
        	boolean retry = true;
            while (retry) {
                try {
                	imageLoader.join();
                    retry = false;
                    imageLoader = null;
                    Log.i(TAG,"Joined imageLoader");
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
        }
        
        // Also clears introLoaded, so onResume reloads the intro.
        if (imagesLoaded) {
        	releaseImages();
        	releaseSounds();
        }
        
        if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
	        mMediaPlayer.release();
	        mMediaPlayer = null;
        }
        
        // Skipping the save during INTRO leaves the previous save as it was.
        if (mMode != INTRO) {
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        // Builds "a;b;" with a trailing separator. onResume skips empty pieces when splitting.
	        String towers = new String();
	        for (int i = 0; i < mTowerList.size(); i++) {
	        	towers += mTowerList.get(i).toString()+";";
	        }
	        editor.putString("towers", towers);
	        
	        String enemies = new String();
	        for (int i = 0; i < mEnemyList.size(); i++) {
	        	enemies += mEnemyList.get(i).toString()+";";
	        }
	        editor.putString("enemies", enemies);
	        
	        // A game that was RUNNING is stored as PAUSE because of the assignment at the top of
	        // this method.
	        editor.putInt("mMode", mMode);
	        editor.putInt("mLives", mLives);
	        editor.putInt("mMoney", mMoney);
	        editor.putInt("mScore", mScore);
	        editor.putInt("mWave", mWave);
	        editor.putInt("mLevel", mLevel);
	        editor.putInt("mNumEnemiesSent", mNumEnemiesSent);
	        editor.putLong("mLastEnemySentOffset", mLastEnemySentOffset);
	        editor.putInt("mShowTutorial", mShowTutorial);
	        editor.putInt("mWeeklyGameNum", mWeeklyGameNum);
	        editor.putBoolean("mMuted", mMuted);
	
	        // Commit the edits!
	        editor.commit();
        }
	}
	
	/**
	 * Wipes the saved game and writes back only the mute flag, so mute survives quitting.
	 */
	public void clearSave() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
		editor.putBoolean("mMuted", mMuted);
        editor.commit();
	}
    
   /**
    * Same line format as loadLevel. The list comes from the cached list.txt if the entry is
    * missing, and the level text from the cache or the network if it has not been read yet.
    */
   public void loadWeeklyLevel(int level) {
    	mLevelType = new LevelType();
    	
    	if (mWeeklyList == null || mWeeklyList.length <= level || mWeeklyList[level] == null) {
    		// The false argument reads only the cached list.txt and never downloads.
    		getWeeklyList(false);
    	}
    	
		boolean levelLoaded = false;
		
		// data stays empty until getData fills it. Loading the maps here lets the board draw the
		// weekly map.
		if (mWeeklyList[level].data.equals("")) {
			mWeeklyList[level].getData();
			mWeeklyList[level].getMaps();
		}
		
		// Splits on any line-ending style. split drops trailing empty strings, so the final
		// newline added by getData does not create an extra wave.
		String lines[] = mWeeklyList[level].data.split("\r\n|\r|\n");
		String line;
        for (int i = 0; i < lines.length; i++) {
			line = lines[i];
			if (!levelLoaded) {
			    String[] levelData = line.split(";");
			    // The first line is "money;lives;path". For example, "200;20;0,5:1,5:2,5" gives
			    // 200 money, 20 lives and a three-tile path.
			    mLevelType.money = Integer.parseInt(levelData[0]);
			    mLevelType.lives = Integer.parseInt(levelData[1]);
			    mLevelType.setPath(levelData[2]);
			    levelLoaded = true;
			} else {
			    // Each later line is "type,count,delay,life,speed". For example, "0,10,800,50,500"
			    // sends ten type-0 enemies with 50 life, one every 800 ms, each moving one tile
			    // per 500 ms.
			    String[] waveData = line.split(",");
			    WaveType aWave = new WaveType();
			    aWave.type = Integer.parseInt(waveData[0]);
			    aWave.count = Integer.parseInt(waveData[1]);
			    aWave.delay = Integer.parseInt(waveData[2]);
			    aWave.life = Integer.parseInt(waveData[3]);
			    aWave.speed = Integer.parseInt(waveData[4]);
			    mLevelType.waves.add(aWave);
			}
        }
    }
    
    /**
     * Reads res/raw/data_<level>, found by name, in the same format as the weekly data. An
     * IOException ends reading quietly and keeps the lines parsed so far.
     */
    public void loadLevel(int level) {
    	mLevelType = new LevelType();
		Resources r = getContext().getResources();
		boolean levelLoaded = false;
		
		// For level 2 this looks up "com.teltedex.plox_lite:raw/data_2".
		InputStream data = r.openRawResource(r.getIdentifier(PROJ+":raw/data_"+level,null,null));
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(data));
		
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (!levelLoaded) {
				    String[] levelData = line.split(";");
				    mLevelType.money = Integer.parseInt(levelData[0]);
				    mLevelType.lives = Integer.parseInt(levelData[1]);
				    mLevelType.setPath(levelData[2]);
				    levelLoaded = true;
				} else {
				    String[] waveData = line.split(",");
				    WaveType aWave = new WaveType();
				    aWave.type = Integer.parseInt(waveData[0]);
				    aWave.count = Integer.parseInt(waveData[1]);
				    aWave.delay = Integer.parseInt(waveData[2]);
				    aWave.life = Integer.parseInt(waveData[3]);
				    aWave.speed = Integer.parseInt(waveData[4]);
				    mLevelType.waves.add(aWave);
				}
			}
		} catch (IOException e) {
		} finally {
			try { data.close(); } catch (IOException e) {}
		}
    }
    
    /**
     * Builds the flight path and the tower and enemy type tables, and decodes their sprites.
     * onResume runs it before the loader thread because restoring towers and enemies reads these
     * tables.
     */
    public void loadData() {
		Resources r = getContext().getResources();
		
		mFlightPath = new LinkedList<Coordinate>();
		// Seventeen tiles along row 5 (mYTileCount/2-1), x from 0 to 16. Column 16 is the first
		// column outside the board, where isExitCoord is true.
		mFlightPath.add(new Coordinate(0,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(1,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(2,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(3,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(4,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(5,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(6,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(7,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(8,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(9,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(10,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(11,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(12,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(13,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(14,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(15,mYTileCount/2-1));
		mFlightPath.add(new Coordinate(16,mYTileCount/2-1));
		
		mTowerTypes = new TowerType[4];
		// Arguments are name, damage, range in tiles, cost, delay in ms between shots, last
		// animation frame and slow percent. Ion deals 12 damage within 3 tiles, costs 4 and fires
		// every 1000 ms.
		TowerType aTower = new TowerType("ion",12,3,4,1000,4, 0);
		aTower.getImages(r);
		mTowerTypes[0] = aTower;
		
		TowerType cannonTower = new TowerType("cannon",60,1,5,1350,4, 0);
		// Cannon towers skip flying enemies when choosing a target.
		cannonTower.shootFlying = false;
		cannonTower.getImages(r);
		mTowerTypes[1] = cannonTower;
		
		TowerType slingshotTower = new TowerType("slingshot",1,2,2,300,4, 0);
		// Slingshot damage is multiplied by 10 against flying enemies.
		slingshotTower.flyingMult = 10;
		slingshotTower.getImages(r);
		mTowerTypes[2] = slingshotTower;
		
		// Slime deals 1 damage and slows by 20 percent per delay level, so at level 4 the slow is
		// 80 percent and the enemy's move delay is 1.8 times its base.
		TowerType slimeTower = new TowerType("slime",1,1,8,600,5, 20);
		slimeTower.getImages(r);
		mTowerTypes[3] = slimeTower;
		
		// Arguments are name, last walk frame and last death frame. The array index is the type
		// number used in wave data.
		mEnemyTypes = new EnemyType[9];
		
		EnemyType aEnemy = new EnemyType("greenie",6,5);
		aEnemy.getImage(r);
		mEnemyTypes[0] = aEnemy;
		
		EnemyType lobstar = new EnemyType("lobstar",4,3);
		lobstar.getImage(r);
		mEnemyTypes[1] = lobstar;
		
		EnemyType pinkie = new EnemyType("pinkie",4,5);
		pinkie.getImage(r);
		mEnemyTypes[2] = pinkie;
		
		EnemyType squiddy = new EnemyType("squiddy",5,6);
		squiddy.getImage(r);
		mEnemyTypes[3] = squiddy;
		
		EnemyType spikester = new EnemyType("spikester",4,4);
		spikester.getImage(r);
		mEnemyTypes[4] = spikester;
		
		EnemyType cloudie = new EnemyType("cloudie",6,3);
		cloudie.getImage(r);
		mEnemyTypes[5] = cloudie;
		
		// Index 6 is the type that Enemy.init makes flying.
		EnemyType termie = new EnemyType("termie",6,5);
		termie.getImage(r);
		mEnemyTypes[6] = termie;
		
		EnemyType snakes = new EnemyType("snakes",6,3);
		snakes.getImage(r);
		mEnemyTypes[7] = snakes;
		
		EnemyType bloo = new EnemyType("bloo",5,3);
		bloo.getImage(r);
		mEnemyTypes[8] = bloo;
	}
    
    /**
     * Runs on the UI thread so the intro can show while the loader thread works.
     */
    public void loadIntro() {
		Log.i(TAG,"Loading Intro");
		Resources r = getContext().getResources();
		
        intro_image = BitmapFactory.decodeResource(r, R.drawable.intro);
        
        introLoaded = true;
    }
    
    /**
     * Plays at half volume on both channels, priority 1, no loop and normal rate. It does nothing
     * before loadSounds or after releaseSounds.
     */
    public void playSound(int sound) {
    	float volume = 0.5f;
		if (mSoundPool != null && mSoundMap != null) {
			mSoundPool.play(mSoundMap.get(sound), volume, volume, 1, 0, 1f);
		}
	}
	
	public void loadSounds() {
		Context c = getContext();
		// STREAM_MUSIC puts the shot sounds under the media volume control.
		mSoundPool = new SoundPool(500,AudioManager.STREAM_MUSIC,100);
	    if (mSoundPool != null) {
	    	// releaseSounds sets the map to null, so it is recreated here after a pause.
	    	if (mSoundMap == null) {
	    		mSoundMap = new HashMap<Integer, Integer>();
	    	}
	    	mSoundMap.put(0, mSoundPool.load(c, R.raw.ion, 1));
	    	mSoundMap.put(1, mSoundPool.load(c, R.raw.cannon, 1));
	    	mSoundMap.put(2, mSoundPool.load(c, R.raw.slingshot, 1));
	    	mSoundMap.put(3, mSoundPool.load(c, R.raw.slimer, 1));
	    }
	}
	
	/**
	 * The map is cleared before the pool is released, so playSound sees null and skips playing.
	 */
	public void releaseSounds() {
    	mSoundMap = null;
    	if (mSoundPool != null) {
    		mSoundPool.release();
    		mSoundPool = null;
    	}
    }
    
    /**
     * Runs on the loader thread. It decodes every static bitmap, configures the paints, reloads
     * the type sprites, and sets imagesLoaded last so onDraw never sees a partly loaded set.
     */
    public void loadImages() {
    	Log.i(TAG,"Loading Images");
		Resources r = getContext().getResources();
		
        maps[0] = BitmapFactory.decodeResource(r, R.drawable.map_easy);
        maps[1] = BitmapFactory.decodeResource(r, R.drawable.map_med);
        maps[2] = BitmapFactory.decodeResource(r, R.drawable.map_hard);
        maps[3] = BitmapFactory.decodeResource(r, R.drawable.map_imp);
        
        mini_maps[0] = BitmapFactory.decodeResource(r, R.drawable.map_easy_mini);
        mini_maps[1] = BitmapFactory.decodeResource(r, R.drawable.map_med_mini);
        mini_maps[2] = BitmapFactory.decodeResource(r, R.drawable.map_hard_mini);
        mini_maps[3] = BitmapFactory.decodeResource(r, R.drawable.map_imp_mini);

        home_screen = BitmapFactory.decodeResource(r, R.drawable.home_screen);
        
        home_buttons[0] = BitmapFactory.decodeResource(r, R.drawable.home_button);
        home_buttons[1] = BitmapFactory.decodeResource(r, R.drawable.new_game_button);
        home_buttons[2] = BitmapFactory.decodeResource(r, R.drawable.instructions_button);
        home_buttons[3] = BitmapFactory.decodeResource(r, R.drawable.high_scores_button);
        
        difficulty_icons = BitmapFactory.decodeResource(r, R.drawable.difficulty);
        
        level_select = BitmapFactory.decodeResource(r, R.drawable.level_select);
        level_select_demo = BitmapFactory.decodeResource(r, R.drawable.level_select_demo);
        level_select_overlay = BitmapFactory.decodeResource(r, R.drawable.level_select_overlay);
        
        instructions_frames[0] = BitmapFactory.decodeResource(r, R.drawable.instructions_frame_0);
        instructions_frames[1] = BitmapFactory.decodeResource(r, R.drawable.instructions_frame_1);
        instructions_frames[2] = BitmapFactory.decodeResource(r, R.drawable.instructions_frame_2);
        instructions_frames[3] = BitmapFactory.decodeResource(r, R.drawable.instructions_frame_3);
        instructions_frames[4] = BitmapFactory.decodeResource(r, R.drawable.instructions_frame_4);
        
        high_scores_frame = BitmapFactory.decodeResource(r, R.drawable.high_scores_frame);

        you_lose_dialog = BitmapFactory.decodeResource(r, R.drawable.you_lose_dialog);
        you_win_dialog = BitmapFactory.decodeResource(r, R.drawable.you_win_dialog);

        life_icon = BitmapFactory.decodeResource(r, R.drawable.life);
        money_icon = BitmapFactory.decodeResource(r, R.drawable.money);
        
        pause_image = BitmapFactory.decodeResource(r, R.drawable.paused);
        
        tower_base = BitmapFactory.decodeResource(r, R.drawable.tower_base);
        tower_bays[0] = BitmapFactory.decodeResource(r,R.drawable.tower_bay);
        tower_bays[1] = BitmapFactory.decodeResource(r,R.drawable.ion_tower_bay);
        tower_bays[2] = BitmapFactory.decodeResource(r,R.drawable.cannon_tower_bay);
        tower_bays[3] = BitmapFactory.decodeResource(r,R.drawable.slingshot_tower_bay);
        tower_bays[4] = BitmapFactory.decodeResource(r,R.drawable.slime_tower_bay);
        
        tower_bay_red = BitmapFactory.decodeResource(r, R.drawable.tower_bay_red);
        tower_bay_active = BitmapFactory.decodeResource(r, R.drawable.tower_bay_active);

        upgrade_button_off = BitmapFactory.decodeResource(r, R.drawable.upgrade_button_off);
        upgrade_button_on = BitmapFactory.decodeResource(r, R.drawable.upgrade_button_on);

        damage_text = BitmapFactory.decodeResource(r, R.drawable.damage_text);
        range_text = BitmapFactory.decodeResource(r, R.drawable.range_text);
        speed_text = BitmapFactory.decodeResource(r, R.drawable.speed_text);
        slow_text = BitmapFactory.decodeResource(r, R.drawable.slow_text);

        upgrade_info_background = BitmapFactory.decodeResource(r, R.drawable.upgrade_info_background);

        frame_image = BitmapFactory.decodeResource(r, R.drawable.frame);
        upgrade_bars = BitmapFactory.decodeResource(r, R.drawable.upgrade);
        tower_place_fail = BitmapFactory.decodeResource(r, R.drawable.tower_place_fail);
        
        wave_frame = BitmapFactory.decodeResource(r, R.drawable.wave_frame);
        
        mute_icon[0] = BitmapFactory.decodeResource(r, R.drawable.mute_on);
        mute_icon[1] = BitmapFactory.decodeResource(r, R.drawable.mute_off);
        
        go_frame = BitmapFactory.decodeResource(r, R.drawable.go_frame);
        
        tower_movement = BitmapFactory.decodeResource(r, R.drawable.tower_movement);
        
        tutorial[0] = BitmapFactory.decodeResource(r, R.drawable.tutorial_0);
        tutorial[1] = BitmapFactory.decodeResource(r, R.drawable.tutorial_1);
        
        gotw_frame = BitmapFactory.decodeResource(r, R.drawable.game_of_the_week_frame);
        arrow_left = BitmapFactory.decodeResource(r, R.drawable.arrow_left);
        arrow_right = BitmapFactory.decodeResource(r, R.drawable.arrow_right);
        
        goPaint = new Paint();
		goPaint.setARGB(255, 0, 0, 0);
		goPaint.setTextSize(48f);
    	goPaint.setAntiAlias(true);
    	
    	pricePaint = new Paint();
		pricePaint.setARGB(255, 255, 255, 255);
		pricePaint.setTextSize(24f);
    	pricePaint.setAntiAlias(true);
    	
    	upgradePaint = new Paint();
		upgradePaint.setARGB(255, 0, 0, 0);
		upgradePaint.setTextSize(24f);
    	upgradePaint.setAntiAlias(true);
    	
    	wavePaint = new Paint();
		wavePaint.setARGB(255, 0, 0, 0);
		wavePaint.setTextSize(32f);
    	wavePaint.setAntiAlias(true);
		
    	lifePaint = new Paint();
    	lifePaint.setARGB(255, 0, 0, 0);
    	lifePaint.setTextSize(14f);
    	lifePaint.setAntiAlias(true);
    	
    	scoresPaint = new Paint();
    	scoresPaint.setARGB(255, 0, 0, 0);
    	scoresPaint.setTextSize(12f);
    	scoresPaint.setAntiAlias(true);
    	
    	circlePaint = new Paint();
    	circlePaint.setARGB(128, 144, 223, 140);
    	circlePaint.setAntiAlias(true);
        
        // Depends on loadData having filled the type tables. getImages and getImage skip any
        // sprite still held, so after a release only the missing sprites are decoded.
        for (TowerType t : mTowerTypes) {
        	t.getImages(r);
        }
        
        for (EnemyType z : mEnemyTypes) {
        	z.getImage(r);
        }
        
        imagesLoaded = true;
    }
    
    /**
     * Drops references to the static bitmaps and type sprites, recycles only the weekly maps,
     * clears both loaded flags and then requests garbage collection.
     */
    public void releaseImages() {
		Log.i(TAG,"Releasing Images");
    	intro_image = null;
    	
    	if (maps != null) {
    		maps[0] = null;
    		maps[1] = null;
    		maps[2] = null;
    		maps[3] = null;
    	}
    	
    	if (mini_maps != null) {
    		mini_maps[0] = null;
    		mini_maps[1] = null;
    		mini_maps[2] = null;
    		mini_maps[3] = null;
    	}
    	
    	home_screen = null;
    	
    	if (home_buttons != null) {
    		home_buttons[0] = null;
    		home_buttons[1] = null;
    		home_buttons[2] = null;
    		home_buttons[3] = null;
    	}
    	
    	difficulty_icons = null;
    	
    	level_select = null;
    	level_select_demo = null;
    	level_select_overlay = null;
    	
    	if (instructions_frames != null) {
    		instructions_frames[0] = null;
    		instructions_frames[1] = null;
    		instructions_frames[2] = null;
    		instructions_frames[3] = null;
    		instructions_frames[4] = null;
    	}
    	
    	high_scores_frame = null;

    	you_lose_dialog = null;
    	you_win_dialog = null;

    	life_icon = null;
    	money_icon = null;
    	
    	pause_image = null;
    	
    	tower_base = null;
    	
    	if (tower_bays != null) {
    		tower_bays[0] = null;
    		tower_bays[1] = null;
    		tower_bays[2] = null;
    		tower_bays[3] = null;
    		tower_bays[4] = null;
    	}
    	
    	tower_bay_red = null;
        tower_bay_active = null;

    	upgrade_button_off = null;
    	upgrade_button_on = null;

    	damage_text = null;
    	range_text = null;
    	speed_text = null;
    	slow_text = null;

    	upgrade_info_background = null;

    	frame_image = null;
    	upgrade_bars = null;
    	tower_place_fail = null;
    	
    	wave_frame = null;
    	
    	go_frame = null;
    	
    	tower_movement = null;
    	
    	tutorial[0] = null;
    	tutorial[1] = null;
    	
    	gotw_frame = null;
    	arrow_left = null;
    	arrow_right = null;
        
        for (TowerType t : mTowerTypes) {
        	t.releaseImages();
        }
        
        for (EnemyType z : mEnemyTypes) {
        	z.releaseImages();
        }
        
        goPaint = null;
        pricePaint = null;
        upgradePaint = null;
        wavePaint = null;
        lifePaint = null;
    	scoresPaint = null;
    	circlePaint = null;
    	
    	// Weekly maps are recycled, and the entries set to null make loadWeeklyLevel fetch the
    	// list again.
    	if (mWeeklyList != null) {
	        for (int i = 0; i < mWeeklyList.length; i++) {
	        	if (mWeeklyList[i] != null) {
	        		mWeeklyList[i].release();
	        		mWeeklyList[i] = null;
	        	}
	        }
    	}
        
        imagesLoaded = false;
        introLoaded = false;
        
        System.gc();
    }
	
	/**
	 * Fades from fully transparent to opaque over 2000 ms. onDraw attaches it to the view and
	 * leaves INTRO once it has ended and images are loaded.
	 */
	private void loadAnimation() {
		alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setDuration(2000);
        alphaAnim.setFillBefore(true);
        alphaAnim.start();
	}
	
	/**
	 * Set by the score threads when a request fails. onDraw shows a failure message only while no
	 * scores are held.
	 */
	private boolean mScoresFailed = false;
	
	/**
	 * Downloads the score list on a background thread, one "rank,name,score,level" line per entry.
	 * The array is assigned before it is filled, and onDraw skips null entries.
	 */
	private void getScores() {
		mScoresFailed = false;
		
		Thread t = new Thread() {
            public void run() {
            	try {
	            	DefaultHttpClient httpclient = new DefaultHttpClient();
	
	            	HttpGet httpget = new HttpGet("http://www.game-studio.example/high_scores.php?page=0");
	
	            	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	
	            	String response = httpclient.execute(httpget, responseHandler);
	            	
	            	String[] scores = response.split("\r\n|\r|\n");
	            	
	            	mHighScores = new Score[scores.length];
					for (int i = 0; i < scores.length; i++) {
						mHighScores[i] = new Score(scores[i]);
					}
            	} catch (Exception c) {
            		mScoresFailed = true;
            		Log.i(TAG,"getScores Error: "+c.toString());
            	}
            }
        };
        
        t.start();
	}
	
	/**
	 * With tryOnline it downloads the list, caches it as list.txt and parses it, falling back to
	 * the cache if that produced nothing. Without tryOnline it reads only the cache. Each line
	 * becomes a WeeklyGame, and the first game's maps and data are fetched at once.
	 */
	private void getWeeklyList(boolean tryOnline) {
		if (tryOnline) {
			try {
	        	DefaultHttpClient httpclient = new DefaultHttpClient();
	
	        	HttpGet httpget = new HttpGet("http://www.game-studio.example/weekly/list.txt");
	
	        	ResponseHandler<String> responseHandler = new BasicResponseHandler();
	
	        	String response = httpclient.execute(httpget, responseHandler);
	        	
	        	// The cache is written before parsing, so list.txt always holds the last
	        	// successfully downloaded list.
	        	BufferedOutputStream os = new BufferedOutputStream(getContext().openFileOutput("list.txt", Context.MODE_PRIVATE));
	        	os.write(response.getBytes());
	        	os.close();
	        	
	        	String[] games = response.split("\r\n|\r|\n");
	        	
	        	mWeeklyList = new WeeklyGame[games.length];
				for (int i = 0; i < games.length; i++) {
					mWeeklyList[i] = new WeeklyGame(games[i]);
				}
				
				if (games.length > 0) {
					mWeeklyList[0].getMaps();
					mWeeklyList[0].getData();
				}
        	} catch (Exception c) {
        		Log.i(TAG,"getWeeklyList Error: "+c.toString());
        	} finally {
        		//Fall back to the cached list
        		if (mWeeklyList == null || !tryOnline) {
		        	try {
		
		        		BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().openFileInput("list.txt")));
		        		String response = new String();
		        		String line;
		        		while ((line = reader.readLine()) != null) {
		        			response += line+"\n";
		        		}
		        		reader.close();
		        		
		            	String[] games = response.split("\r\n|\r|\n");
		            	
		            	mWeeklyList = new WeeklyGame[games.length];
						for (int i = 0; i < games.length; i++) {
							mWeeklyList[i] = new WeeklyGame(games[i]);
						}
						
						if (games.length > 0) {
							mWeeklyList[0].getMaps();
							mWeeklyList[0].getData();
						}
		        	} catch (IOException e) {}
        		}
        	}
		} else {
	    	try {

	    		BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().openFileInput("list.txt")));
	    		String response = new String();
	    		String line;
	    		while ((line = reader.readLine()) != null) {
	    			response += line+"\n";
	    		}
	    		reader.close();
	    		
	        	String[] games = response.split("\r\n|\r|\n");
	        	
	        	mWeeklyList = new WeeklyGame[games.length];
				for (int i = 0; i < games.length; i++) {
					mWeeklyList[i] = new WeeklyGame(games[i]);
				}
				
				if (games.length > 0) {
					mWeeklyList[0].getMaps();
					mWeeklyList[0].getData();
				}
	    	} catch (IOException e) {}
		}
	}
	
	/**
	 * Focus is required for onKeyDown to receive key events.
	 */
	private void initPloxView() {
		Log.i(TAG,"initPloxView()");
		
	    //Required to receive onKeyDown() events
	    setFocusable(true);
	}
	
	/**
	 * mLevel 4 selects the weekly game. Levels 0 to 3 load the built-in raw files. It clears every
	 * game list, rebuilds the free tiles and resets the counters from the level.
	 */
	public void initNewGame() {
		if (mLevel == 4) {
			loadWeeklyLevel(mWeeklyGameNum);
		} else {
			loadLevel(mLevel);
		}
	    // The level's path list is shared, not copied. Enemy.makePath copies it, so enemies
	    // walking their path leave it unchanged.
	    mMasterPath = mLevelType.path;
	    
		mDeadEnemyList.clear();
		mEnemyList.clear();
		mTowerList.clear();
		mCoordList.clear();
		mBulletList.clear();
		
		mPlacingType = -1;
		mTowerInfo = null;
		mPlacingTower = null;
		mPlacing = false;
		mUpgradeMode = false;
		mShowTutorial = 0;
		
		// Buildable tiles are x 1..14 and y 1..10, which excludes the outer ring. That is 140
		// tiles before path tiles are removed.
		for (int x = 1; x < mXTileCount-1; x++) {
			for (int y = 1; y < mYTileCount-1; y++) {
				mCoordList.add(new Coordinate(x,y));
			}
		}
		
		// Removal relies on Coordinate.equals(Object). Path tiles on the border are not in the
		// list, so removing them does nothing.
		for (Coordinate c : mMasterPath) {
			mCoordList.remove(c);
		}
	    
	    mLives = mLevelType.lives;
	    mMoney = mLevelType.money;
	    mScore = 0;
	    mWave = 0;
	    mNumEnemiesSent = 0;
	}
	
	/* Handles the events fired by clicking keys on the keyboard */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	
		// Menu toggles pause only in RUNNING or PAUSE. In any other mode the key falls through.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mMode == PAUSE) {
			    setMode(RUNNING);
			    return true;
			} else if (mMode == RUNNING) {
			    setMode(PAUSE);
			    return true;
			}
		}
		
		// The D-pad moves the dropped tower one tile within x 1..14 and y 1..10, the buildable
		// area. A center press confirms through addTower and is then also passed on to super.
		if (mPlacingTower != null && mMode != PAUSE) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				addTower();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				Coordinate tmp = new Coordinate(mPlacingTower.loc.x-1,mPlacingTower.loc.y);
			    if (tmp.x > 0) {
			    	mPlacingTower.updateLoc(tmp);
			    }
			    return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				Coordinate tmp = new Coordinate(mPlacingTower.loc.x+1,mPlacingTower.loc.y);
			    if (tmp.x < 15) {
			    	mPlacingTower.updateLoc(tmp);
			    }
			    return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				Coordinate tmp = new Coordinate(mPlacingTower.loc.x,mPlacingTower.loc.y-1);
			    if (tmp.y > 0) {
			    	mPlacingTower.updateLoc(tmp);
			    }
			    return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			    Coordinate tmp = new Coordinate(mPlacingTower.loc.x,mPlacingTower.loc.y+1);
			    if (tmp.y < 11) {
			    	mPlacingTower.updateLoc(tmp);
			    }
			    return true;
			}
		}
		
		// Enter is consumed on the lose and win screens.
		if (keyCode == KeyEvent.KEYCODE_ENTER && (mMode == LOSE || mMode == WIN)) {
			return true;
		}
		
        return super.onKeyDown(keyCode, msg);
    }

    /* Handles the pressing of the screen. The X and Y coordinates are scaled down
     * to the tile sizes and then handled approriately depending on what is currently
     * occuring in the program.
     *
     */
    public boolean onTouchEvent(MotionEvent event) {
    	// Every touch updates mCursorLoc first. onDraw uses it for the placement preview, and the
    	// rest of this method reads it.
    	int eventAction = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Pixels become tiles, so a touch at (400, 130) becomes tile (16, 5) in the side panel.
        Coordinate coord = new Coordinate(x / mTileSize, y / mTileSize);
        mCursorLoc = coord;
        
        switch (eventAction) {
        case MotionEvent.ACTION_DOWN:
		    // The menu screens share side buttons in column 16 and above: rows 0-2 open level
		    // select, 3-5 instructions, 6-8 high scores and 9 or more home.
		    if (mMode == HOME_SCREEN || mMode == LEVEL_SELECT ||
		    	mMode == INSTRUCTIONS || mMode == HIGH_SCORES || mMode == WEEKLY_GAME) {
		    	// Column 17 or more with row 10 or more toggles mute, so x=440 and y=260 give tile
		    	// (18, 10) and mute. Column 16 with row 10 still goes home.
		    	if (mCursorLoc.x > mXTileCount && mCursorLoc.y > 9) {
		    		toggleMute();
		    	} else if (mCursorLoc.x >= mXTileCount) {
				    if (mCursorLoc.y < 3) {
				    	setMode(LEVEL_SELECT);
				    } else if (mCursorLoc.y < 6) {
				    	setMode(INSTRUCTIONS);
				    } else if (mCursorLoc.y < 9) {
				    	setMode(HIGH_SCORES);
				    } else {
				    	setMode(HOME_SCREEN);
				    }
		    	} else {
		    		if (mMode == INSTRUCTIONS) {
		    			if (mCursorLoc.x >= 13 && mCursorLoc.x <= 15 &&
		    				mCursorLoc.y >= 9 && mCursorLoc.y <= 11) {
		    				// Arrows at the bottom right and left step through pages, stopping at
		    				// 4 and at 0.
		    				mInstructionsPage += mInstructionsPage == 4 ? 0 : 1;
		    			} else if (mCursorLoc.x >= 1 && mCursorLoc.x <= 3 &&
				    				mCursorLoc.y >= 9 && mCursorLoc.y <= 11) {
				    	    mInstructionsPage -= mInstructionsPage == 0 ? 0 : 1;
			    	    }
		    		} else if (mMode == LEVEL_SELECT) {
		    			// The four thumbnails sit in a 2 by 2 layout of two-by-two-tile cells.
		    			// Selecting one only changes mLevel, and Start (columns 10-13, rows 8-9)
		    			// is accepted only while mLevel is 0.
		    			if ((mCursorLoc.x == 2 || mCursorLoc.x == 3) &&
		    				(mCursorLoc.y >= 2 && mCursorLoc.y <= 3)) {
			    			mLevel = 0;
			    		} else if ((mCursorLoc.x == 5 || mCursorLoc.x == 6) &&
			    					(mCursorLoc.y >= 2 && mCursorLoc.y <= 3)) {
			    			mLevel = 1;
			    		} else if ((mCursorLoc.x == 2 || mCursorLoc.x == 3) &&
		    						(mCursorLoc.y >= 5 && mCursorLoc.y <= 6)) {
		    				mLevel = 2;
		    	    	} else if ((mCursorLoc.x == 5 || mCursorLoc.x == 6) &&
		    	    				(mCursorLoc.y >= 5 && mCursorLoc.y <= 6)) {
		    	    		mLevel = 3;
		    	    	} else if (mCursorLoc.x >= 10 && mCursorLoc.x <= 13 &&
		    	    			(mCursorLoc.y == 8 || mCursorLoc.y == 9) &&
		    	    			!mGameLoading && mLevel == 0) {
			    	    	// The level loads on a worker thread. postMode moves the mode change
			    	    	// onto the UI thread, and the worker dismisses the dialog and clears
			    	    	// mGameLoading when it is done.
			    	    	mProgressDialog = ProgressDialog.show(getContext(), "Please wait...", "Loading Game Data...", true);
			    	    	mGameLoading = true;
			    	    	Thread t = new Thread() {
			    	            public void run() {
				    	            initNewGame();
				    		    	postMode(TRANSITION);
			    	    	    	mProgressDialog.dismiss();
			    	    	    	mGameLoading = false;
			    	            }
			    	        };
			    	        
			    	        t.start();
		    	    	} else if (mCursorLoc.x >= 4 && mCursorLoc.x <= 6 &&
		    	    			(mCursorLoc.y == 8 || mCursorLoc.y == 9) &&
		    	    			!mGameLoading) {
		    	    		// The weekly game opens once a list is held, online or cached.
			    	    	mProgressDialog = ProgressDialog.show(getContext(), "Please wait...", "Fetching Data...", true);
			    	    	mGameLoading = true;
			    	    	// Without any list, neither downloaded nor cached, the mode stays
			    	    	// LEVEL_SELECT.
			    	    	Thread t = new Thread() {
			    	            public void run() {
			    	            	getWeeklyList(true);
			    	            	if (mWeeklyList != null) {
			    	            		postMode(WEEKLY_GAME);
			    	            	}
			    	    	    	mProgressDialog.dismiss();
			    	    	    	mGameLoading = false;
			    	            }
			    	        };
			    	        
			    	        t.start();
		    	    	}
		    		} else if (mMode == WEEKLY_GAME) {
		    			// The arrows page through weekly games only while a neighbour exists.
		    			// setWeeklyGameNum fetches any maps that are missing.
		    			if ((mCursorLoc.x == 13 || mCursorLoc.x == 14) &&
		    				(mCursorLoc.y >= 3 && mCursorLoc.y <= 6) &&
		    				mWeeklyList.length > mWeeklyGameNum+1) {
		    				setWeeklyGameNum(mWeeklyGameNum+1);
		    			} else if ((mCursorLoc.x == 2 || mCursorLoc.x == 3) &&
		    						(mCursorLoc.y >= 3 && mCursorLoc.y <= 6) &&
		    						mWeeklyGameNum > 0) {
		    				setWeeklyGameNum(mWeeklyGameNum-1);
		    	    	} else if (mCursorLoc.x >= 4 && mCursorLoc.x <= 6 &&
		    	    			(mCursorLoc.y == 8 || mCursorLoc.y == 9)) {
		    	    		setMode(LEVEL_SELECT);
		    	    	} else if (mCursorLoc.x >= 10 && mCursorLoc.x <= 13 &&
		    	    			(mCursorLoc.y == 8 || mCursorLoc.y == 9) &&
		    	    			!mGameLoading) {
			    	    	mProgressDialog = ProgressDialog.show(getContext(), "Please wait...", "Loading Game Data...", true);
			    	    	mGameLoading = true;
			    	    	Thread t = new Thread() {
			    	            public void run() {
			    	            	// mLevel is set before initNewGame so it loads
			    	            	// mWeeklyList[mWeeklyGameNum].
			    	            	mLevel = 4;
				    	            initNewGame();
				    		    	postMode(TRANSITION);
			    	    	    	mProgressDialog.dismiss();
			    	    	    	mGameLoading = false;
			    	            }
			    	        };
			    	        
			    	        t.start();
		    	    	}
		    		}
		    	}
		    } else if (mMode == LOSE || mMode == WIN) {
		    	// On the lose or win dialog, tiles (12-13, 2-3) return home, and columns 9-12 on
		    	// rows 7-8 submit the score.
		    	if ((mCursorLoc.x == 12 || mCursorLoc.x == 13) &&
		    		(mCursorLoc.y == 2 || mCursorLoc.y == 3)) {
		    		setMode(TRANSITION_HOME);
		    	} else if (mCursorLoc.x >= 9 && mCursorLoc.x <= 12) {
		    		if (mCursorLoc.y == 7 || mCursorLoc.y == 8) {
		    			// Keeps only letters, digits, underscore and hyphen, so "ab c!" becomes
		    			// "abc". Empty text or either placeholder switches the field between
		    			// "Username" and "PleaseEnter", and neither placeholder is ever sent.
		    			String username = mUsernameText.getText().toString().replaceAll("[^a-zA-Z0-9_-]", "").trim();
		    			
		    			if (username.equals("") || username.equals("PleaseEnter")) {
		    				mUsernameText.setText("Username");
		    			} else if (username.equals("Username")) {
		    				mUsernameText.setText("PleaseEnter");
		    			} else {
		    			
		    				mScoresFailed = false;
					    	// The server answers with the updated score list, which replaces
					    	// mHighScores. The slide to high scores starts at once, and setMode
					    	// skips getScores when it arrives from TRANSITION_HIGH.
					    	Thread t = new Thread() {
					            public void run() {
					            	try {
						            	DefaultHttpClient httpclient = new DefaultHttpClient();
						            	HttpGet httpget = new HttpGet("http://www.game-studio.example/high_scores.php?score="+mScore+"&level="+mLevel+"&name="+username);
						            	
						            	ResponseHandler<String> responseHandler = new BasicResponseHandler();
						            	String response = httpclient.execute(httpget, responseHandler);
						            	String[] scores = response.split("\r\n|\r|\n");
						            	mHighScores = new Score[scores.length];
										for (int i = 0; i < scores.length; i++) {
											mHighScores[i] = new Score(scores[i]);
										}
					            	} catch (Exception c) {
					            		mScoresFailed = true;
					            	}
					            }
					        };
					        t.start();
					        
					        setMode(TRANSITION_HIGH);
		    			}
		    		}
		    	}
		    } else if (mMode == PAUSE) {
		    	// Raw pixel box matching the mute icon drawn at (280, 186) on the pause dialog.
		    	if (x >= 280 && x <= 320 &&
		    		y >= 184 && y <= 224) {
		    		toggleMute();
		    	} else if ((mCursorLoc.y == 7 || mCursorLoc.y == 8) &&
		    			mCursorLoc.x >= 6 && mCursorLoc.x <= 9) {
		    		// Quitting from pause erases the save before going home, so the next resume
		    		// starts at the menu.
		    		clearSave();
		    		setMode(TRANSITION_HOME);
		    	}
		    } else if (mMode != TRANSITION) { //Without the transition
		    	Tower possibility = null;
		    	
		    	for (Tower t : mTowerList) {
		    		if (mCursorLoc.x == t.loc.x && mCursorLoc.y == t.loc.y) {
		    			setUpgradeMode(true);
			    		mTowerInfo = t;
			    		return true;
		    		} else if (mCursorLoc.x >= t.loc.x-1 && mCursorLoc.x <= t.loc.x+1 &&
		    					mCursorLoc.y >= t.loc.y-1 && mCursorLoc.y <= t.loc.y+1) {
		    			possibility = t;
		    		}
		    	}
		    	
		    	if (possibility != null) {
	    			setUpgradeMode(true);
		    		mTowerInfo = possibility;
		    		return true;
		    	}
		    	
		    	if (mUpgradeMode) {
		    		// An upgrade costs 120 percent of the base cost, truncated: ion 4 becomes 4.8
		    		// and then 4, slingshot 2 becomes 2.4 and then 2. Each stat stops at level 4.
		    		if (mMoney >= (int) (mTowerTypes[mTowerInfo.type].cost*1.20) && mCursorLoc.x >= (mXTileCount)) {
			    		if ((mCursorLoc.y == 4 || mCursorLoc.y == 5) && mTowerInfo.damageLevel < 4) {
			    			// addMoney truncates the negative amount, matching the truncated price
			    			// checked above, and adds no score for spending.
			    			addMoney(-mTowerTypes[mTowerInfo.type].cost*1.20);
			    			mTowerInfo.damageLevel += 1;
			    			return true;
			    		} else if ((mCursorLoc.y == 7 || mCursorLoc.y == 8) && mTowerInfo.rangeLevel < 4) {
			    			addMoney(-mTowerTypes[mTowerInfo.type].cost*1.20);
			    			mTowerInfo.rangeLevel += 1;
			    			return true;
			    		} else if ((mCursorLoc.y == 10 || mCursorLoc.y == 11) && mTowerInfo.delayLevel < 4) {
			    			addMoney(-mTowerTypes[mTowerInfo.type].cost*1.20);
			    			mTowerInfo.delayLevel += 1;
			    			return true;
			    		}
			    	}
		    	} else {
			    	// Side-panel slots are rows 1-2 for type 0, 4-5 for type 1, 7-8 for type 2 and
			    	// 10-11 for type 3 (row/3). Only an affordable type starts placing, and the
			    	// drop happens on ACTION_UP.
			    	if (mCursorLoc.x >= (mXTileCount) && mCursorLoc.y >= 1 && (mCursorLoc.y % 3 == 1 || mCursorLoc.y % 3 == 2)) {
			    		mPlacingType = mCursorLoc.y / 3;
			    		if (mMoney >= mTowerTypes[mPlacingType].cost) {
			    			mPlacing = true;
			    			mPlacingTower = null;
			    			return true;
			    		}
			    	}
		    	}
		    	
		    	// A board touch that hit nothing else clears the selection. Touches in the panel
		    	// keep it.
		    	if (mCursorLoc.x < (mXTileCount)) {
		    		setUpgradeMode(false);
		    		mTowerInfo = null;
		    	}
		    }
	    break;
        case MotionEvent.ACTION_UP:
	    // Drops at the tile under the finger when it lifts. dropTower ignores drops in the side
	    // panel.
	    if (mPlacing) {
            	dropTower(mPlacingType, coord.x, coord.y);
            	mPlacing = false;
            }
	    break;
        }
        return true;
    }
    
    /**
     * Any change of upgrade mode also cancels a placement in progress.
     */
    public void setUpgradeMode (boolean newMode) {
    	mPlacingType = -1;
    	mPlacingTower = null;
    	mUpgradeMode = newMode;
    }
    
    public void setNextMode(int newMode) {
    	mNextMode = newMode;
    }
    
    /**
     * For the loading workers: the mode changes on the UI thread, where onDraw reads it.
     */
    private void postMode(final int newMode) {
    	post(new Runnable() {
    		public void run() {
    			setMode(newMode);
    		}
    	});
    }
    
    /**
     * Saves the flag at once. Music resumes only in menu modes, which are HOME_SCREEN and above.
     */
    public void toggleMute() {
    	mMuted = !mMuted;
    	
    	if (mMediaPlayer != null) {
	    	if (mMuted && mMediaPlayer.isPlaying()) {
	    		mMediaPlayer.pause();
	    	} else if (!mMuted && (!mMediaPlayer.isPlaying() && mMode >= HOME_SCREEN)) {
	    		mMediaPlayer.start();
	    	}
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("mMuted", mMuted);

        // Commit the edits!
        editor.commit();
    }
    
    /**
     * Out-of-range numbers are ignored. Missing maps are fetched on a worker thread, which reads
     * mWeeklyGameNum when it runs.
     */
    public void setWeeklyGameNum (int num) {
    	if (mWeeklyList.length > num && num >= 0) {
    		mWeeklyGameNum = num;
    		
    		if (mWeeklyList[num].map == null || mWeeklyList[num].miniMap == null) {
		    	mProgressDialog = ProgressDialog.show(getContext(), "Please wait...", "Fetching Data...", true);
		    	Thread t = new Thread() {
		            public void run() {
		            	mWeeklyList[mWeeklyGameNum].getMaps();
		    	    	mWeeklyList[mWeeklyGameNum].getData();
		    	    	mProgressDialog.dismiss();
		            }
		        };
		        
		        t.start();
    		}
    	}
    }
	
	/**
	 * Central mode switch. It resolves NEXT_MODE, records the time and the previous mode, then
	 * applies per-mode effects. Entering RUNNING returns early, so the username field, music and
	 * update steps below are skipped for it.
	 */
	public void setMode(int newMode) {
		if (newMode == NEXT_MODE) {
			newMode = mNextMode;
		}
		
		mModeTime = System.currentTimeMillis();
		mModePrev = mMode;
		mMode = newMode;
		
		if (mModePrev == INTRO) {
			alphaAnim = null;
		}
		
		if (newMode == HOME_SCREEN || newMode == HIGH_SCORES) {
			mLevel = 0;
		}

		// Resetting mLastMove keeps paused or waiting time from counting as movement. After PAUSE,
		// spawn spacing continues: if the pause came 600 ms after a spawn, the next spawn waits
		// delay minus 600 ms.
		if ((newMode == RUNNING) && (mModePrev != RUNNING)) {
		    for (Enemy z : mEnemyList) {
			z.mLastMove = mModeTime;
		    }
		    
		    if (mModePrev == PAUSE) {
		    	mLastEnemySent = mModeTime - mLastEnemySentOffset;
		    }
		    
		    return;
		} else if (newMode == PAUSE) {
			// Stores how long after the last spawn the game was paused.
			mLastEnemySentOffset = mModeTime - mLastEnemySent;
		}
		
		if (newMode == WAVE_DONE) {

		    mNumEnemiesSent = 0;
		    
		    // Wave bonus of one tenth of current money, so 57 money adds 5 score.
		    mScore += mMoney / 10;
		}
		
		if (newMode == LOSE || newMode == WIN) {
			mUsernameText.setVisibility(View.VISIBLE);
			mUsernameText.setSelection(0, mUsernameText.length());
			mUsernameText.requestFocus();
		} else {
			mUsernameText.setVisibility(View.INVISIBLE);
			requestFocus();
		}
		
		// Scores are fetched only when none are held and the screen is not arriving from a score
		// submission.
		if (newMode == HIGH_SCORES && mModePrev != TRANSITION_HIGH && mHighScores == null) {
	    	getScores();
		}
		
		// Outgoing transitions start at 30 and count down in update. The incoming TRANSITION
		// starts at 0 and counts up.
		if (newMode == TRANSITION_HOME || newMode == TRANSITION_HIGH) {
			transition_slide = 30;
		}

		if (newMode == TRANSITION) {
		    transition_slide = 0;
		}
		
		if (mMediaPlayer != null) {
			// Music plays for HOME_SCREEN and above, which includes INTRO and the two outgoing
			// transitions, and pauses for game modes.
			if (newMode >= HOME_SCREEN) {
				if (!mMuted && !mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}
			} else if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		}

		// Runs one tick at once, so transition and wave logic see the new mode before the next
		// frame.
		update();
	}
	
	/**
	 * Paints from a snapshot of mMode: first the intro, then the game board for game modes and
	 * outgoing transitions, then the menu layer, and finally it queues the next tick 50 ms ahead.
	 */
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    int offx;
	    int mode = mMode;
	    
	    // The first intro frame attaches the animation. Later frames draw the image, and once the
	    // fade has ended and images are loaded the mode switches to mNextMode and is drawn in the
	    // same frame.
	    if (mode == INTRO && introLoaded) {
	    	if (alphaAnim == null) {
	    		loadAnimation();
	    		this.setAnimation(alphaAnim);
	    	} else if (alphaAnim.hasStarted()) {
	    		canvas.drawBitmap(intro_image, 115, 7, mPaint);
	    		if (imagesLoaded && alphaAnim.hasEnded()) {
	    			this.clearAnimation();
	    			setMode(NEXT_MODE);
	    			mode = mMode;
	    		}
	    	}
	    }
	    
	    // Until the loader finishes, only the next tick is scheduled.
	    if (!imagesLoaded) {
	    	mRedrawHandler.sleep(50);
	    } else {
		    // The board is drawn under the outgoing transitions so the sliding menu covers it.
		    if (mode < HOME_SCREEN || mode == TRANSITION_HIGH || mode == TRANSITION_HOME) {

				//Draw the Background Map
		    	if (mLevel == 4) {
		    		// The weekly map must already be loaded. Maps are drawn 4 px down, which is
		    		// 2*mYOffset.
		    		canvas.drawBitmap(mWeeklyList[mWeeklyGameNum].map, 0, 2*mYOffset, mPaint);
		    	} else {
		    		canvas.drawBitmap(maps[mLevel], 0, 2*mYOffset, mPaint);
		    	}

				//Draw the Dead Enemies
		    	EnemyType et = null;
		    	// The sprite table is taken from the first dead enemy and reused for the rest of
		    	// the list.
		    	for (deadEnemy d : mDeadEnemyList) {
		    		if (et == null) {
		    			et = mEnemyTypes[d.type];
				    }
		    		canvas.save();
		    		canvas.rotate((float) -d.direction, d.x+mTileSize/2, d.y+mTileSize/2+mYOffset);
		    		
		    		// Sprite strips hold frames side by side. Frame n is drawn by shifting the
		    		// strip left by n*24 px and clipping to the tile, so animStep 2 draws the
		    		// strip at d.x-48.
		    		canvas.clipRect(d.x,d.y+mYOffset,d.x+mTileSize,d.y+mTileSize+mYOffset,Region.Op.REPLACE);
		    		canvas.drawBitmap(et.deadImages, d.x-d.animStep*mTileSize, d.y+mYOffset, mPaint);
		    		canvas.restore();
		    	}

				//Draw the Towers
		    	for (Tower t : mTowerList) {
		    		canvas.drawBitmap(tower_base, t.x, t.y+mYOffset, mPaint);
		    		
		    		canvas.save();
		    		canvas.rotate((float) -t.direction, t.x+mTileSize/2, t.y+mTileSize/2+mYOffset);
		    		
		    		canvas.clipRect(t.x,t.y+mYOffset,t.x+mTileSize,t.y+mTileSize+mYOffset);
		    		// fireImage 0 is the idle frame. Tower.update advances it after each shot.
		    		canvas.drawBitmap(mTowerTypes[t.type].images, t.x-t.fireImage*mTileSize, t.y+mYOffset, mPaint);
		    		
		    		canvas.restore();
		    	}

				//Draw the Enemies
		    	et = null;
		    	for (Enemy z : mEnemyList) {
		    		if (z.dead) {
		    			continue;
		    		}
		    		if (et == null) {
		    			et = mEnemyTypes[z.type];
		    		}
		    		canvas.save();
		    		canvas.rotate((float) -z.mDirection, z.x+mTileSize/2, z.y+mTileSize/2+mYOffset);
		    		
		    		canvas.clipRect(z.x,z.y+mYOffset,z.x+mTileSize,z.y+mTileSize+mYOffset,Region.Op.REPLACE);
		    		canvas.drawBitmap(et.images, z.x-z.mAnimStage*mTileSize, z.y+mYOffset, mPaint);
		    		canvas.restore();
		    	}
		    	
		    	for (Bullet b : mBulletList) {
		    		canvas.save();
		    		canvas.rotate((float) -b.direction, b.x+mTileSize/2, b.y+mTileSize/2+mYOffset);
		    		
		    		// bulletImages[0] is shown in flight and [1] is the impact frame.
		    		canvas.drawBitmap(mTowerTypes[b.type].bulletImages[b.dead], b.x, b.y+mYOffset, mPaint);
		    		canvas.restore();
		    	}

				//Draw the Active Tower
		    	if (mPlacing && mCursorLoc.x < mXTileCount) {

		    		// Preview that follows the finger while placing: base and sprite, the range
		    		// circle, and a red marker on tiles not in mCoordList.
		    		TowerType pt = mTowerTypes[mPlacingType];
		    		
		    		canvas.save();
		    		
					canvas.clipRect(mCursorLoc.x*mTileSize,mCursorLoc.y*mTileSize+mYOffset,mCursorLoc.x*mTileSize+mTileSize,mCursorLoc.y*mTileSize+mTileSize+mYOffset);
					
		    		canvas.drawBitmap(tower_base, mCursorLoc.x*mTileSize, mCursorLoc.y*mTileSize+mYOffset, mPaint);
					canvas.drawBitmap(pt.images, mCursorLoc.x*mTileSize, mCursorLoc.y*mTileSize+mYOffset, mPaint);
					
					canvas.restore();
					
					// Radius is the base range in tiles times 24, so ion's 3 tiles give 72 px.
					canvas.drawCircle(mCursorLoc.x*mTileSize+mTileSize/2, mCursorLoc.y*mTileSize+mTileSize/2+mYOffset, pt.range*mTileSize, circlePaint);
					
					if (!mCoordList.contains(mCursorLoc)) {
						canvas.drawBitmap(tower_place_fail, mCursorLoc.x*mTileSize, mCursorLoc.y*mTileSize+mYOffset, mPaint);
					}
		    	}

				//Draw the dropped tower that is waiting to be confirmed
		    	if (mPlacingTower != null) {
		    		
		    		Tower pt = mPlacingTower;
		    		
					canvas.save();
		    		
					canvas.clipRect(pt.x,pt.y+mYOffset,pt.x+mTileSize,pt.y+mTileSize+mYOffset);
					
		    		canvas.drawBitmap(tower_base, pt.x, pt.y+mYOffset, mPaint);
					canvas.drawBitmap(mTowerTypes[pt.type].images, pt.x, pt.y+mYOffset, mPaint);
					
					canvas.restore();
					
					canvas.drawCircle(pt.x+mTileSize/2, pt.y+mTileSize/2+mYOffset, pt.range*mTileSize, circlePaint);
					
					// Drawn one tile up and one tile left of the pending tower.
					canvas.drawBitmap(tower_movement, pt.x-mTileSize, pt.y-mTileSize+mYOffset, mPaint);
					
					if (!mCoordList.contains(pt.loc)) {
						canvas.drawBitmap(tower_place_fail, pt.x, pt.y+mYOffset, mPaint);
					}
		    	}

				//Draw Range of the Selected Tower
		    	if (mUpgradeMode) {

		    		// Radius includes upgrades as (range+rangeLevel-1) tiles, so ion at range
		    		// level 3 shows 5 tiles, which is 120 px.
		    		canvas.drawCircle(mTowerInfo.x+mTileSize/2, mTowerInfo.y+mTileSize/2+mYOffset, (mTowerInfo.range+mTowerInfo.rangeLevel-1)*mTileSize, circlePaint);
		    	}

				//Draw Main Background Frame
		    	canvas.drawBitmap(frame_image, 0, 0, mPaint);

				//Draw Upgrades Panel
		    	if (mUpgradeMode) {
		    		// Upgrade panel. Its buttons at rows 4, 7 and 10 line up with the touch rows
		    		// 4-5, 7-8 and 10-11.
		    		Tower towerInfo = mTowerInfo;
			    	canvas.drawBitmap(upgrade_info_background, mXTileCount*mTileSize+5, 0+mTileSize+2, mPaint);
			    	
			    	canvas.drawBitmap(tower_bays[towerInfo.type+1], mXTileCount*mTileSize, 0+mTileSize+2, mPaint);
			    	canvas.drawBitmap(money_icon, 17*mTileSize+2, 3*mTileSize+2, mPaint);
			    	canvas.drawText(""+(int)(mTowerTypes[towerInfo.type].cost*1.20), 18*mTileSize, 3*mTileSize+20+2, upgradePaint);
			    	
			    	boolean canBuy;
			    	
			    	if (mMoney >= (int) (mTowerTypes[towerInfo.type].cost*1.20)) {
			    		canBuy = true;
			    	} else {
			    		canBuy = false;
			    	}
			    	
			    	if (canBuy && towerInfo.damageLevel < 4) {
			    		canvas.drawBitmap(upgrade_button_on, mXTileCount*mTileSize+10, 4*mTileSize+2, mPaint);
			    	} else {
			    		canvas.drawBitmap(upgrade_button_off, mXTileCount*mTileSize+10, 4*mTileSize+2, mPaint);
			    	}
			    	
			    	if (canBuy && towerInfo.rangeLevel < 4) {
			    		canvas.drawBitmap(upgrade_button_on, mXTileCount*mTileSize+10, 7*mTileSize+2, mPaint);
			    	} else {
			    		canvas.drawBitmap(upgrade_button_off, mXTileCount*mTileSize+10, 7*mTileSize+2, mPaint);
			    	}
			    	
			    	if (canBuy && towerInfo.delayLevel < 4) {
			    		canvas.drawBitmap(upgrade_button_on, mXTileCount*mTileSize+10, 10*mTileSize+2, mPaint);
			    	} else {
			    		canvas.drawBitmap(upgrade_button_off, mXTileCount*mTileSize+10, 10*mTileSize+2, mPaint);
			    	}
			    	
			    	canvas.drawBitmap(damage_text, mXTileCount*mTileSize+14, 4*mTileSize+2, mPaint);
			    	canvas.drawBitmap(range_text, mXTileCount*mTileSize+14, 7*mTileSize+2, mPaint);
			    	
			    	// For slowing towers the third stat reads as slow, because Tower.update spends
			    	// delayLevel on slow instead of firing speed.
			    	if (towerInfo.slow > 0) {
			    		canvas.drawBitmap(slow_text, mXTileCount*mTileSize+14, 10*mTileSize+2, mPaint);
			    	} else {
			    		canvas.drawBitmap(speed_text, mXTileCount*mTileSize+14, 10*mTileSize+2, mPaint);
			    	}
			    	
			    	canvas.save();
			    		canvas.clipRect((mXTileCount)*mTileSize,mTileSize*5+mYOffset,(mXTileCount)*mTileSize+96,mTileSize*mYTileCount+mYOffset);
			    	
				    	// upgrade_bars holds 96-px-wide frames. Level n shifts the strip left by
				    	// (n-1)*96 inside the clip, from 0 at level 1 to 288 at level 4.
				    	canvas.drawBitmap(upgrade_bars, (mXTileCount)*mTileSize-(towerInfo.damageLevel-1)*96, mTileSize*5+mYOffset, mPaint);
				    	canvas.drawBitmap(upgrade_bars, (mXTileCount)*mTileSize-(towerInfo.rangeLevel-1)*96, mTileSize*8+mYOffset, mPaint);
				    	canvas.drawBitmap(upgrade_bars, (mXTileCount)*mTileSize-(towerInfo.delayLevel-1)*96, mTileSize*11+mYOffset, mPaint);
			    	
			    	canvas.restore();
		    	} else {

				    	int typesLength = mTowerTypes.length;

				    	// One bay per tower type, three tiles apart from row 1 so it lines up with
				    	// the touch slots. A red overlay marks types that cost more than current
				    	// money.
				    	for (int i = 0; i < typesLength; i++) {
				    		canvas.drawBitmap(tower_bays[0], (mXTileCount-0.25f)*mTileSize, i*3*mTileSize+mTileSize+mYOffset, mPaint);
				    		canvas.drawBitmap(tower_bays[i+1], (mXTileCount-0.25f)*mTileSize, i*3*mTileSize+mTileSize+mYOffset, mPaint);
					    	canvas.drawBitmap(money_icon, mXTileCount*mTileSize, i*3*mTileSize+mTileSize+mYOffset, mPaint);
					    	
					    	canvas.drawText(""+mTowerTypes[i].cost, (mXTileCount+0.75f)*mTileSize, i*3*mTileSize+2*mTileSize+mYOffset, pricePaint);
					    	
					    	if (mPlacing && mPlacingType == i) {
					    		canvas.drawBitmap(tower_bay_active, (mXTileCount-0.25f)*mTileSize, i*3*mTileSize+mTileSize+mYOffset, mPaint);
					    	}
					    	
					    	if (mTowerTypes[i].cost > mMoney) {
					    		canvas.drawBitmap(tower_bay_red, (mXTileCount-0.25f)*mTileSize, i*3*mTileSize+mTileSize+mYOffset, mPaint);
					    	}
				    	}
		    	}
		    	
		    	// Before wave 0 a countdown shows 3 minus elapsed whole seconds, so 1200 ms shows
		    	// 2. Later pauses show the coming wave number, its enemy count and a sprite.
		    	if (mode == WAVE_DONE) {
		    		if (mWave == 0) {
		    			int secs = 3-(int) (System.currentTimeMillis()-mLastWaveSent)/1000;
		    			if (secs > 0) {
			    			canvas.drawBitmap(go_frame, 7*mTileSize, 4*mTileSize-2, mPaint);
	
			    			canvas.drawText(""+secs, 8*mTileSize, 6*mTileSize+2, goPaint);
		    			}
		    		} else {
		    			canvas.drawBitmap(wave_frame, 4*mTileSize, 3*mTileSize+2, mPaint);
		    			
		    			canvas.save();
		    			canvas.clipRect(6*mTileSize+12, 6*mTileSize+2, 6*mTileSize+36, 7*mTileSize+2);
		    			// Clipped to 24 px, so only the first frame of the enemy strip appears.
		    			canvas.drawBitmap(mEnemyTypes[mLevelType.waves.get(mWave).type].images, 6*mTileSize+12, 6*mTileSize+2, mPaint);
		    			canvas.restore();
		    			
		    			canvas.drawText(""+(mWave+1), 9*mTileSize, 5*mTileSize+2, wavePaint);
		    			canvas.drawText(""+(mLevelType.waves.get(mWave).count), 9*mTileSize+12, 7*mTileSize-1, wavePaint);
		    		}
		    	}
		    	
		    	// Status bar with lives, money and score.
		    	canvas.drawBitmap(life_icon, mXTileCount*mTileSize, 4, lifePaint);
		    	canvas.drawBitmap(money_icon, (mXTileCount+1.5f)*mTileSize+1, 4, lifePaint);
		    	
				canvas.drawText(""+mLives, (mXTileCount+0.5f)*mTileSize+12, mTileSize/2+8, lifePaint);
				canvas.drawText(""+mMoney, (mXTileCount+1.5f)*mTileSize+22, mTileSize/2+8, lifePaint);
				
				canvas.drawText(""+mScore, 11, mTileSize/2+5, lifePaint);
		        
				// The lose or win dialog stays on screen while sliding away from it, because
				// mModePrev still holds LOSE or WIN.
				if (mode == LOSE || ((mode == TRANSITION_HIGH || mode == TRANSITION_HOME) && mModePrev == LOSE)) {
		        	canvas.drawBitmap(you_lose_dialog, 1.5f*mTileSize, 1.5f*mTileSize+2, mPaint);
				} else if (mode == WIN || ((mode == TRANSITION_HIGH || mode == TRANSITION_HOME) && mModePrev == WIN)) {
		        	canvas.drawBitmap(you_win_dialog, 1.5f*mTileSize, 1.5f*mTileSize+2, mPaint);
				} else if (mode == PAUSE) {
		        	canvas.drawBitmap(pause_image, 1.5f*mTileSize, 1.5f*mTileSize+2, mPaint);
	        		canvas.drawBitmap(mute_icon[mMuted ? 1 : 0], 280, 186, mPaint);
		        } 
				
				// Tutorial overlay while mShowTutorial is 0 or 1.
				if (mShowTutorial >= 0) {
					canvas.drawBitmap(tutorial[mShowTutorial], 7.5f*mTileSize, mYOffset, mPaint);
				}
	    	}

	    	int i;
	    	int background_offset = 0;
	    	// The menu layer is drawn for modes above WAVE_DONE and for the incoming TRANSITION
	    	// slide.
	    	if (mode > WAVE_DONE || mode == TRANSITION) { //Draw Home Screen
	    		
	    		// The background moves only in the last ten slide steps, by (slide-20)*30 px, so
	    		// slide 25 lifts it 150 px and slide 30 lifts it 300 px.
	    		if (transition_slide > 20) {
	    			background_offset = (transition_slide-20)*30;
		    	} else {
		    		background_offset = 0;
		    	}
		    	
		    	canvas.drawBitmap(home_screen, 0, 0-background_offset, mPaint);
		    	
		    	canvas.drawBitmap(mute_icon[mMuted ? 1 : 0], 440, 253-background_offset+mYOffset, mPaint);
		    	
		    	for (i = 0; i < 3; i++) {
		    		
		    		// Buttons slide right with staggered starts at steps 0, 4 and 8, moving 12 px
		    		// per step. At slide 10 the offsets are 120, 72 and 24 px.
		    		if (transition_slide >= i*4) {
			    		offx = (transition_slide-(i*4))*12;
			    	} else {
			    		offx = 0;
			    	}
			    	
			    	canvas.drawBitmap(home_buttons[0], mXTileCount*mTileSize+offx, i*3*mTileSize+mYOffset, mPaint);
			    	
		    		canvas.drawBitmap(home_buttons[i+1], mXTileCount*mTileSize+5+offx, i*3*mTileSize+mYOffset, mPaint);
		    	}
	    	}
	    	
	    	//Draw Level Select Screen
	    	if (mode == LEVEL_SELECT || (mode == TRANSITION && mModePrev == LEVEL_SELECT)) {
	    		// Only level 0 has its own select artwork. Other selections show the demo artwork.
	    		if (mLevel == 0) {
	    			canvas.drawBitmap(level_select, 0, 0-background_offset+mYOffset, mPaint);
	    		} else {
	    			canvas.drawBitmap(level_select_demo, 0, 0-background_offset+mYOffset, mPaint);
	    		}
	    		
	    		// The overlay frames the selected thumbnail at tile (1,1), (4,1), (1,4) or (4,4).
	    		if (mLevel == 0) {
	    			canvas.drawBitmap(level_select_overlay, 1*mTileSize, 1*mTileSize-background_offset+mYOffset, mPaint);
	    		} else if (mLevel == 1) {
	    			canvas.drawBitmap(level_select_overlay, 4*mTileSize, 1*mTileSize-background_offset+mYOffset, mPaint);
	    		} else if (mLevel == 2) {
	    			canvas.drawBitmap(level_select_overlay, 1*mTileSize, 4*mTileSize-background_offset+mYOffset, mPaint);
	    		} else if (mLevel == 3) {
	    			canvas.drawBitmap(level_select_overlay, 4*mTileSize, 4*mTileSize-background_offset+mYOffset, mPaint);
	    		}
	    		
	    		canvas.drawBitmap(mini_maps[mLevel], 8*mTileSize, 2*mTileSize-background_offset+mYOffset, mPaint);
	    	} else if (mode == WEEKLY_GAME || (mode == TRANSITION && mModePrev == WEEKLY_GAME)) { //Draw Weekly Game Screen
	    		canvas.drawBitmap(gotw_frame, 0, 0-background_offset+mYOffset, mPaint);
	    		
	    		// The mini map may still be downloading, and it is skipped until present.
	    		if (mWeeklyList[mWeeklyGameNum].miniMap != null) {
		    		canvas.drawBitmap(mWeeklyList[mWeeklyGameNum].miniMap, 122, 2*mTileSize-background_offset+mYOffset+3, mPaint);
	    		}
	    		
	    		if (mWeeklyList.length > mWeeklyGameNum+1) {
	    			canvas.drawBitmap(arrow_right, 13*mTileSize, 3*mTileSize-background_offset+mYOffset+3, mPaint);
	    		}
	    		
	    		if (mWeeklyGameNum > 0) {
	    			canvas.drawBitmap(arrow_left, 2*mTileSize, 3*mTileSize-background_offset+mYOffset+3, mPaint);
	    		}
	    	} else if (mode == INSTRUCTIONS) { //Draw Instructions
	    		canvas.drawBitmap(instructions_frames[mInstructionsPage], 0, mYOffset, mPaint);
	    	} else if (mode == HIGH_SCORES || mode == TRANSITION_HIGH) { //Draw High Scores
	    		canvas.drawBitmap(high_scores_frame, 0, 0-background_offset+mYOffset, mPaint);
	    		// scoresPaint is shared by three states, so the text size is set every frame.
	    		if (mode == HIGH_SCORES) {
	    			if (mHighScores != null) {
	    	    		scoresPaint.setTextSize(12f);
	    				
	    				int scoresLength = mHighScores.length;
	    				
	    				for (i = 0; i < scoresLength; i++) {
	    					Score score = mHighScores[i];
	    					if (score != null) {
	    						canvas.save();
    							// Rows are 18 px apart. The difficulty icon is one 24-px frame
    							// chosen by shifting the strip by level*24.
    							canvas.clipRect(1*mTileSize+18, i*18+3*mTileSize-6+mYOffset, 1*mTileSize+42, i*18+4*mTileSize-6+mYOffset);
	    						canvas.drawBitmap(difficulty_icons, 1*mTileSize+18-score.level*mTileSize, i*18+3*mTileSize-6+mYOffset, mPaint);
    							canvas.restore();
    							
	    						canvas.drawText(score.rank,79,i*18+3*mTileSize+10+mYOffset,scoresPaint);
	    						canvas.drawText(score.name,125,i*18+3*mTileSize+10+mYOffset,scoresPaint);
	    						canvas.drawText(score.score,322,i*18+3*mTileSize+10+mYOffset,scoresPaint);
	    					}
	    				}
	    			} else if (mScoresFailed) {
	    				scoresPaint.setTextSize(24f);
	    				canvas.drawText("Connection Failed",101,6*mTileSize+2,scoresPaint);
		    		} else {
		    			scoresPaint.setTextSize(32f);
		    			canvas.drawText("Loading...",125,6*mTileSize+2,scoresPaint);
		    		}
	    		}
	    	}
	        
	        // Queues the next tick. With the handler calling update and then invalidate, the game
	        // advances about once per 50 ms plus drawing time.
	        mRedrawHandler.sleep(50);
	    }
	}
	
	/**
	 * Advances the current mode one step. It is called from each refresh tick and once from every
	 * setMode.
	 */
	public void update() {
	    long now = System.currentTimeMillis();
	    if (mMode == TRANSITION) {
	    	// The slide step is elapsed/50, so 900 ms gives 18. Past 30, which is after 1550 ms,
	    	// the game starts running.
	    	transition_slide = ((int)(now - mModeTime)/50);
    	    if (transition_slide > 30) {
    	    	setMode(RUNNING);
    	    }
	    }
	    else if (mMode == TRANSITION_HOME || mMode == TRANSITION_HIGH)
	    {
	    	// Counts down from 30 and reaches 0 after 1500 ms, then lands on the target screen.
	    	transition_slide = 30-((int)(now - mModeTime)/50);
    	    if (transition_slide <= 0) {
    	    	transition_slide = 0;
    	    	if (mMode == TRANSITION_HOME) {
    	    		setMode(HOME_SCREEN);
    	    	} else if (mMode == TRANSITION_HIGH) {
    	    		setMode(HIGH_SCORES);
    	    	}
    	    }
    	} else if (mMode == WAVE_DONE) { //Wave Delay
    	    // After 3000 ms the next wave starts with an empty enemy list. Meanwhile towers only
    	    // animate, because limited is true.
    	    if (now-mLastWaveSent > TIME_BETWEEN_WAVES) {
    		mEnemyList.clear();
    		setMode(RUNNING);
    	    }
    	    updateBullets();
    	    updateDeadEnemies();
    	    
    	    updateTowers(true);
    	} else if (mMode == RUNNING && mShowTutorial == -1) { //Running Game
    		WaveType wave = mLevelType.waves.get(mWave);

    	    // At most one spawn per tick. With count 10 and delay 800, an enemy appears roughly
    	    // every 800 ms, rounded up to the tick length.
    	    if (mNumEnemiesSent < wave.count && (now - mLastEnemySent) > wave.delay) {
    		mEnemyList.add(new Enemy(wave.type, wave.life));
    		mNumEnemiesSent++;
    		mLastEnemySent = now;
    	    }

    	    // Order of a tick: bullets move, towers fire and damage, enemies move and are removed,
    	    // and death animations advance.
    	    updateBullets();
    	    
    	    updateTowers(false);
    	    
    	    updateEnemies();
    	    updateDeadEnemies();
    	}
	}
	
	private void updateTowers(boolean limited) {

    	for (Tower t : mTowerList) {
    	    t.update(limited);
    	}
	}
	
	private void updateBullets() {
		Iterator<Bullet> i = mBulletList.iterator();
		Bullet b;
		while (i.hasNext()) {
			b = i.next();
			b.update();
			// A bullet is counted as arriving within 14 px of where the target stood when it was
			// fired. The first arrival switches it to the impact frame and stops it, and the next
			// tick removes it.
			if (b.x >= b.tx-14 && b.x <= b.tx+14 && b.y >= b.ty-14 && b.y <= b.ty+14) {
				if (b.dead == 1) {
					i.remove();
				} else {
					b.dead = 1;
				}
			}
    	}
	}
	
	/**
	 * Killed enemies leave a death animation, pay 1 money and are removed. Enemies that reach the
	 * exit cost a life. Then the method checks for a loss, a finished wave or a win.
	 */
	private void updateEnemies() {
		Iterator<Enemy> i = mEnemyList.iterator();
		Enemy z;
		while (i.hasNext()) {
	    	z = i.next();
	    	z.update();
	    			
	    	if (z.dead) {
	    		if (mEnemyTypes[z.type].deadMax > 0) {
	    			mDeadEnemyList.add(new deadEnemy(z.type, z.x, z.y, z.mDirection));
	    		}
	    		
	    		addMoney(1);
	    		i.remove();
	    	} else if (isExitCoord(z.loc)) {
				loseLife();
				i.remove();
	    	}
		}

		// Loss is checked first. A wave ends when every enemy has been spawned and none remain,
		// and advancing past the last wave wins the game.
		if (mLives <= 0) {
		    setMode(LOSE);
		} else if (mEnemyList.isEmpty() && mNumEnemiesSent == mLevelType.waves.get(mWave).count) {
		    mWave++;
		    if (mWave >= mLevelType.waves.size()) {
		    	setMode(WIN);
		    } else {
		    	mLastWaveSent = System.currentTimeMillis();
		    	setMode(WAVE_DONE);
		    }
		}
	}
	
	private void updateDeadEnemies() {
		Iterator<deadEnemy> i = mDeadEnemyList.iterator();
		deadEnemy z;
		while (i.hasNext()) {
	    	z = i.next();
	    	z.update();
	    			
	    	// Removed once animStep passes deadMax, so deadMax 5 shows frames 0 to 5 for about 600
	    	// ms.
	    	if (z.animStep > mEnemyTypes[z.type].deadMax) {
	    		i.remove();
	    	}
		}
	}
	
	/**
	 * An enemy has exited once its tile column is 16 or more. The row test accepts every row,
	 * since any y is either at least 5 or at most 7.
	 */
	private boolean isExitCoord(Coordinate coord) {
		return (coord.x >= mXTileCount && (coord.y >= mYTileCount/2-1 || coord.y <= mYTileCount/2+1));
	}
	
	private void loseLife() {
		mLives -= 1;
	}

	/**
	 * The amount is truncated toward zero. Gains also add 2*level+1 score, so a kill on level 2
	 * adds 5, and the weekly level 4 adds 9.
	 */
	private void addMoney(double amount) {
		mMoney += (int) amount;
		
		if (amount > 0) {
			mScore += (mLevel*2+1);
		}
	}

	/**
	 * Only creates the pending tower. The free-tile check and payment wait for addTower. The first
	 * drop moves the tutorial to its second page.
	 */
	private void dropTower(int type, int x, int y) {
		if (x < mXTileCount) {
		    mPlacingTower = new Tower(type, x, y);
		    mPlacing = false;
		    if (mShowTutorial == 0) {
		    	mShowTutorial = 1;
		    }
		}
	}
	
	/**
	 * Builds and pays only if the tile is free, and otherwise vibrates for 300 ms. Either way the
	 * pending tower is cleared, and the first confirmation ends the tutorial and starts the
	 * three-second countdown to wave 0.
	 */
	private void addTower() {
		if (mCoordList.contains(mPlacingTower.loc)) {
			mTowerList.add(mPlacingTower);
			mCoordList.remove(mPlacingTower.loc);
			mMoney -= mTowerTypes[mPlacingTower.type].cost;
		} else {
			Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
	    	v.vibrate(300);
		}
		mPlacingTower = null;
		if (mShowTutorial >= 0) {
			mShowTutorial = -1;
			mLastWaveSent = System.currentTimeMillis();
			setMode(WAVE_DONE);
		}
	}

	/**
	 * A placed tower. Stats are copied from its type on init, and upgrade levels run from 1 to 4.
	 */
	private class Tower {
		public Coordinate loc;
		public int type;
		
		public long lastAttack = 0;
		public int damage = 5;
		public int range = 1;
		public int cost = 1;
		public int delay = 300;
		public int slow = 0;
		
		public int damageLevel = 1;
		public int rangeLevel = 1;
		public int delayLevel = 1;
		
		public double direction = 0;
		public int fireImage = 0;
		public int maxImage = 0;
		public boolean shootFlying = true;
		public int flyingMult = 1;

		/**
		 * Pixel position of the tile's top-left corner, kept in step with loc by init and
		 * updateLoc.
		 */
		int x = 0;
		int y = 0;

		public Tower (int myType, int nx, int ny) {
		    init(myType,nx,ny);
		}
		
		/**
		 * Parses the format written by toString.
		 */
		public Tower (String state) {
			String[] data = state.split(",");
		    init(Integer.parseInt(data[0]),Integer.parseInt(data[1]),Integer.parseInt(data[2]));
		    damageLevel = Integer.parseInt(data[3]);
		    rangeLevel = Integer.parseInt(data[4]);
		    delayLevel = Integer.parseInt(data[5]);
		}
		
		public void init (int myType, int nx, int ny) {
    	    loc = new Coordinate (nx,ny);
    	    
    	    x = nx * mTileSize;
		    y = ny * mTileSize;
		    
		    type = myType;
		    damage = mTowerTypes[type].damage;
		    range = mTowerTypes[type].range;
		    cost = mTowerTypes[type].cost;
		    delay = mTowerTypes[type].delay;
		    slow = mTowerTypes[type].slow;
		    maxImage = mTowerTypes[type].imageMax;
		    shootFlying = mTowerTypes[type].shootFlying;
		    flyingMult = mTowerTypes[type].flyingMult;
		    
		    lastAttack = System.currentTimeMillis();
		}
		
		/**
		 * Moves the tower to another tile and keeps the pixel position in step with loc.
		 */
		public void updateLoc (Coordinate newLoc) {
			loc = newLoc;
			
			x = newLoc.x * mTileSize;
		    y = newLoc.y * mTileSize;
		}
		
		@Override
		public String toString() {
			// For example, "1,4,3,2,1,1" is a cannon at tile (4,3) with damage level 2.
			return String.format("%d,%d,%d,%d,%d,%d",type,loc.x,loc.y,damageLevel,rangeLevel,delayLevel);
		}

		/**
		 * Computes upgraded stats on every call, advances the firing animation, and unless
		 * limited, aims at and fires on the first enemy in range.
		 */
		public void update(boolean limited) {
		    long now = System.currentTimeMillis();
		    boolean locked = false;
		    
		    // Damage rises 45 percent of base per level above 1. Ion 12 at level 3 gives
		    // 12+12*0.45*2 = 22.8, truncated to 22.
		    int modDamage = (int) (damage + damage*0.45*(damageLevel-1));
		    double modDelay = delay;
		    int modSlow = slow;
		    
		    if (slow == 0) {
		    	// Delay falls 20 percent of base per level, so cannon 1350 ms at level 4 fires
		    	// every 540 ms. For slowing towers the level multiplies the slow instead, and
		    	// slime's 20 becomes 80 at level 4.
		    	modDelay = delay - (delay*0.2*(delayLevel-1));
		    } else {
		    	modSlow = slow * delayLevel;
		    }
		    
		    // Once modDelay/((maxImage+1)*2) ms have passed since the shot, the frame advances by
		    // one each tick until it wraps from maxImage to 0. For ion that is 1000/10 = 100 ms.
		    if (fireImage > 0 && now > (lastAttack + (modDelay/((maxImage+1)*2)))) {
			    fireImage = fireImage == maxImage ? 0 : fireImage + 1;
			}
		    
		    // During WAVE_DONE towers only animate and neither aim nor fire.
		    if (limited) {
		    	return;
		    }
		    
		    // Targets the first live, reachable enemy in list order and aims at it each tick. It
		    // fires at most one shot per tick and then returns.
		    for (Enemy z : mEnemyList) {
		    	if (z.dead) {
		    		continue;
		    	}
		    	if (!inRange(z.x, z.y) || (z.flying && !shootFlying)) {
		    		continue;
		    	}
		    	
		    	if (!locked) {
			    	// atan2 takes dx before dy, and subtracting 90 degrees gives the angle that
			    	// onDraw negates for canvas.rotate. Enemies use the same rule.
			    	direction = Math.atan2(z.x+mTileSize/2-(x+mTileSize/2), z.y+mTileSize/2-(y+mTileSize/2));
			    	direction = Math.toDegrees(direction)-90;
			    	locked = true;
		    	}
		    	
		    	if (now - lastAttack > modDelay) {
			    	mBulletList.add(new Bullet(direction, x, y, z.x, z.y, type));
			    	
			    	if (!mMuted) {
			    		playSound(type);
			    	}
			    	
			    	// Damage lands the moment of firing, and the bullet is only visual.
			    	z.doDamage(z.flying ? flyingMult*modDamage : modDamage);
			    	// Every shot calls doSlow. Non-slowing towers pass 0, which resets the move
			    	// delay to its base for the slow period.
			    	z.doSlow(modSlow,modDelay);
			    	
			    	lastAttack = now;
			    	fireImage = 1;
			    	return;
		    	}
		    }
		}

		/**
		 * Compares the squared distance between tile centres with (range+rangeLevel-1)*24+12 px.
		 * With range 3 at level 1 the limit is 84 px: an enemy three tiles straight away (72 px)
		 * is in range, and one three tiles diagonally (about 102 px) is not.
		 */
		public boolean inRange(int tx, int ty) {
		    int centerX = tx + mTileSize/2;
		    int centerY = ty + mTileSize/2;
		    int modRange = (range + rangeLevel -1)*mTileSize+mTileSize/2;
		    // These locals shadow the x and y fields and hold the tower's centre pixel.
		    int x = (loc.x * mTileSize) + mTileSize/2;
		    int y = (loc.y * mTileSize) + mTileSize/2;

		    double dist = (x - centerX)*(x - centerX) + (y - centerY)*(y - centerY);

		    return (dist <= modRange*modRange);
		}
	}
	
	/**
	 * An enemy walking its own copy of the level path. x and y are pixels, loc is the tile under
	 * its centre and next is the tile it heads for.
	 */
	private class Enemy {
		public int type;
		public double mDirection;
		
		public long mSlowEnd = 0;
		
		/**
		 * Base milliseconds per tile, set from the wave's speed. mMoveDelay is the current value,
		 * which doSlow raises.
		 */
		public double mMoveDelayOrig = 500;
		public double mMoveDelay = 500;
		public int mAnimDelay = 100;
		
		public int mAnimStage = 0;
		
		public int mLife = 100;
		public boolean dead = false;
		public boolean flying = false;
		
		public long mLastMove;
		public long mLastAnimChange;
		
		public int x;
		public int y;

		public LinkedList<Coordinate> path;
		public Coordinate next;
		public Coordinate loc;
		
		public Enemy(int myType, int life) {
		    init(myType,life);
		}
		
		/**
		 * Restores from the toString format. Path entries are dropped until the saved next tile,
		 * and if that tile is not on the path the path empties and getFirst throws
		 * NoSuchElementException.
		 */
		public Enemy(String state) {
			String[] data = state.split(",");
		    init(Integer.parseInt(data[0]),Integer.parseInt(data[1]));
		    x = Integer.parseInt(data[2]);
		    y = Integer.parseInt(data[3]);
		    int nextx = Integer.parseInt(data[4]);
		    int nexty = Integer.parseInt(data[5]);
		    mDirection = Double.parseDouble(data[6]);
		    loc.x = x/mTileSize;
		    loc.y = y/mTileSize;
		    
		    while (path.size() > 0) {
				Coordinate tmp = path.getFirst();
				if (tmp.x == nextx && tmp.y == nexty) {
					break;
				}
				path.removeFirst();
			}
		    next = path.getFirst();
		}
		
		/**
		 * Flying enemies switch to a copy of the straight flight path.
		 */
		public void setFlying () {
			flying = true;
			path = new LinkedList<Coordinate>(mFlightPath);
		}
		
		/**
		 * Spawns at startLoc, which is tile (0, 5). Reading the current wave's speed requires
		 * mWave to be a valid wave index.
		 */
		public void init (int myType, int life) {
			type = myType;

		    loc = new Coordinate(PloxView.this.startLoc);
		    x = loc.x * mTileSize;
		    y = loc.y * mTileSize;

		    makePath();
		    
		    // Type 6 flies.
		    if (type == 6) {
		    	setFlying();
		    }
		    
		    next = path.getFirst();
		    
		    mMoveDelayOrig = mLevelType.waves.get(mWave).speed;
		    mLastMove = System.currentTimeMillis();
		    mLastAnimChange = System.currentTimeMillis();
		    
		    mLife = life;
		}
		
		@Override
		public String toString() {
			return String.format("%d,%d,%d,%d,%d,%d,%f",type,mLife,x,y,next.x,next.y,mDirection);
		}

		public void makePath () {
		    path = new LinkedList<Coordinate>(mMasterPath);
		}

		/**
		 * A slow of 40 makes the move delay 1.4 times its base until duration ms from now.
		 */
		public void doSlow (int slow, double duration) {
		    mSlowEnd = (System.currentTimeMillis() + (long) duration);
		    mMoveDelay = mMoveDelayOrig*(1+slow/100.0);
		}
		
		/**
		 * Life only drops while the enemy is alive. At 0 or below it is marked dead, and
		 * updateEnemies removes it on the same tick.
		 */
		public void doDamage(int damage) {
			if (!dead) {
				mLife -= damage;
			}
			if (mLife <= 0) {
				dead = true;
			}
		}
		
		/**
		 * Ends any expired slow, steps the walk animation, then moves toward next by up to one
		 * tile and advances along the path when next is reached.
		 */
		public void update() {
		    long now = System.currentTimeMillis();

		    if (now > mSlowEnd) {
		    	mMoveDelay = mMoveDelayOrig;
		    }

		    // Walk frame advances every 100 ms and wraps after the type's last frame.
		    if ((now - mLastAnimChange) > mAnimDelay) {
		    	mAnimStage += 1;
		    	if (mAnimStage > mEnemyTypes[type].imageMax) {
		    		mAnimStage = 0;
		    	}

		    	mLastAnimChange = now;
		    }


		    // Distance grows with elapsed time, so 50 ms at 500 ms per tile is 2.4 px, which the
		    // int fields truncate to 2. The cap limits a long gap to one tile, 24 px.
		    double delta = ((now - mLastMove)/mMoveDelay)*mTileSize;

		    if (delta > mTileSize) {
		    	delta = mTileSize;
		    }

		    mLastMove = now;

		    int nextX = next.x * mTileSize;
		    int nextY = next.y * mTileSize;

		    mDirection = Math.atan2(nextX - x, nextY - y);
		    mDirection = Math.toDegrees(mDirection)-90;

		    // x and y each move toward next without overshooting it.
		    if (nextX > x) {
		    	x += (delta > (nextX - x)) ? (nextX - x) : delta;
		    } else if (nextX < x) {
		    	x -= (delta > (x - nextX)) ? (x - nextX) : delta;
		    }

		    if (nextY > y) {
		    	y += (delta > (nextY - y)) ? (nextY - y) : delta;
		    } else if (nextY < y) {
		    	y -= (delta > (y - nextY)) ? (y - nextY) : delta;
		    }

		    // loc is the tile under the centre, rounded. When the path runs out, a tile to the
		    // right is appended so the enemy keeps walking toward the exit column.
		    loc.x = (x + mTileSize/2) / mTileSize;
		    loc.y = (y + mTileSize/2) / mTileSize;

		    if (loc.equals(next)) {
				path.removeFirst();
				if (path.isEmpty()) {
				    path.add(new Coordinate(loc.x + 1, loc.y));
				}
				next = path.getFirst();
		    }
		}
		
		public boolean isInPath (Coordinate c) {
			return path.contains(c);
		}
	}
	
	/**
	 * Death animation left where an enemy died. animStep advances every 100 ms until
	 * updateDeadEnemies removes it.
	 */
	private class deadEnemy {
		int type = 0;
		int x = 0;
		int y = 0;
		double direction = 0;
		int animStep = 0;
		int animDelay = 100;
		long lastAnimTime = 0;
		
		public deadEnemy (int t, int newx, int newy, double d) {
			type = t;
			x = newx;
			y = newy;
			direction = d;
			lastAnimTime = System.currentTimeMillis();
		}
		
		public void update () {
			long now = System.currentTimeMillis();
			
			if ((now - lastAnimTime) > animDelay) {
				animStep += 1;
				lastAnimTime = now;
			}
		}
	}
	
	/**
	 * One wave line from level data: delay is ms between spawns and speed is ms per tile.
	 */
	private class WaveType {
		int type = 0;
		int count = 0;
		int delay = 0;
		int life = 0;
		int speed = 0;
	}
	
	/**
	 * Tower stats and sprites. Resources are looked up by name as "<name>_tower",
	 * "<name>_bullet_0" and "<name>_bullet_1".
	 */
	private class TowerType {
		public Bitmap images;
		public Bitmap[] bulletImages;
		public String imageName = null;
		public int damage = 0;
		public int range = 0;
		public int cost = 0;
		public int delay = 0;
		public int imageMax = 0;
		public int slow = 0;
		public boolean shootFlying = true;
		public int flyingMult = 1;
		
		public TowerType(String name, int d, int r, int c, int de, int max, int s) {
			imageName = name;
			damage = d;
			range = r;
			cost = c;
			delay = de;
			imageMax = max;
			slow = s;
		}
		
		public void getImages(Resources r) {
			int id;
			if (images == null) {
				id = r.getIdentifier(PROJ+":drawable/"+imageName+"_tower",null,null);
	    		images = BitmapFactory.decodeResource(r, id);
			}
			// After releaseImages the array keeps its null entries, so the check on entry 0
			// triggers a fresh load.
			if (bulletImages == null || bulletImages[0] == null) {
				bulletImages = new Bitmap[2];
    			id = r.getIdentifier(PROJ+":drawable/"+imageName+"_bullet_0",null,null);
    			bulletImages[0] = BitmapFactory.decodeResource(r, id);
    			
    			id = r.getIdentifier(PROJ+":drawable/"+imageName+"_bullet_1",null,null);
    			bulletImages[1] = BitmapFactory.decodeResource(r, id);
			}
		}
		
		public void releaseImages() {
			if (images != null) {
				images = null;
			}
			
			if (bulletImages != null) {
				for (int i = 0; i < bulletImages.length; i++) {
					bulletImages[i] = null;
				}
			}
		}
	}
	
	/**
	 * Enemy sprites "<name>" and "<name>_dead", with the last walk and death frame indices.
	 */
	private class EnemyType {
		public Bitmap images;
		public Bitmap deadImages;
		public String imageName = null;
		public int imageMax = 0;
		public int deadMax = 0;
		public boolean flying = false;
		
		public EnemyType(String name, int max, int dmax) {
			imageName = name;
			imageMax = max;
			deadMax = dmax;
		}
		
		public void getImage(Resources r) {
			int id;
			if (images == null) {
				id = r.getIdentifier(PROJ+":drawable/"+imageName,null,null);
	    		images = BitmapFactory.decodeResource(r, id);
			}
			if (deadImages == null) {
				id = r.getIdentifier(PROJ+":drawable/"+imageName+"_dead",null,null);
	    		deadImages = BitmapFactory.decodeResource(r, id);
			}
		}
		
		public void releaseImages() {
			if (images != null) {
				images = null;
			}
			
			if (deadImages != null) {
				deadImages = null;
			}
		}
	}
	
	/**
	 * The defaults of 100 money and 20 lives are overwritten by the first line of level data.
	 */
	private class LevelType {
		public int money = 100;
		public int lives = 20;
		public LinkedList<Coordinate> path = new LinkedList<Coordinate>();
		public ArrayList<WaveType> waves = new ArrayList<WaveType>();
		
		/**
		 * "x,y:x,y:..." becomes coordinates in order, so "0,5:1,5:1,6" gives three tiles.
		 */
		public void setPath (String p) {
			String[] coords = p.split(":");
			String[] tmp;
			for (String s : coords) {
				tmp = s.split(",");
				path.add(new Coordinate(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1])));
			}
		}
	}
	
	/**
	 * A bullet that moves a fixed step every 50 ms toward the target's pixel position at firing
	 * time.
	 */
	private class Bullet {
		public int type = 1;
		public int x = 0;
		public int y = 0;
		public int tx = 0;
		public int ty = 0;
		public int delay = 50;
		public long lastMove = 0;
		public double direction = 0;
		public double ratio = 0;
		public int xSpeed = 0;
		public int ySpeed = 0;
		
		/**
		 * 0 while in flight and 1 after arrival. It also selects the bullet image.
		 */
		public int dead = 0;
		
		public Bullet (double dir, int newX, int newY, int tarX, int tarY, int t) {
			direction = dir;
			type = t;
			
			x = newX;
			y = newY;
			tx = tarX;
			ty = tarY;
			
			ratio = (double) Math.abs(tx - x) / (Math.abs(tx - x) + Math.abs(ty - y));
			
			// The 24-px step is split by the share of horizontal distance. For dx=48 and dy=24 the
			// ratio is 2/3, so the bullet moves 16 px in x and 8 px in y per step.
			xSpeed = (tx > x) ? (int) (mTileSize*ratio) : -(int) (mTileSize*ratio);
			ySpeed = (ty > y) ? (int) (mTileSize*(1-ratio)) : -(int) (mTileSize*(1-ratio));
		}
		
		public void update () {
			if (dead != 0) {
				return;
			}
			
			long now = System.currentTimeMillis();
			
			if (now > lastMove + delay) {
				x += xSpeed;
				y += ySpeed;
				lastMove = now;
			}
		}
	}
	
	/**
	 * Tile coordinate compared by value, with a matching hashCode, so list contains and remove
	 * work with new instances.
	 */
	private class Coordinate {
		public int x;
		public int y;

		public Coordinate(int newX, int newY) {
		    x = newX;
		    y = newY;
		}

		public Coordinate(Coordinate copy) {
		    x = copy.x;
		    y = copy.y;
		}

		/**
		 * This overload is chosen when the argument's static type is Coordinate. Collections call
		 * equals(Object), which throws ClassCastException for other types.
		 */
		public boolean equals(Coordinate other) {
		    return (x == other.x && y == other.y);
		}

		public int hashCode() {
		    return (x+","+y).hashCode();
		}

		public boolean equals(Object obj) {
			Coordinate other = (Coordinate) obj;
		    return (x == other.x && y == other.y);
		}

		public String toString() {
		    return "[" + x + "," + y + "]";
		}

		
	}
	
	/**
	 * One weekly game parsed from a list line "data;map;date". Its files are cached in app-private
	 * storage under the names built here.
	 */
	private class WeeklyGame {
		
		String mapName = null;
		String mapMiniName = null;
		
		String date = null;
		String dataName = null;
		
		String data = "";
		
		Bitmap map = null;
		Bitmap miniMap = null;
		
		public WeeklyGame (String s) {
			String[] parts = s.split(";");
			// For example, "w12;forest;x" gives "w12.txt", "map_forest.jpg" and
			// "map_forest_mini.jpg".
			dataName = parts[0]+".txt";
			mapName = "map_"+parts[1]+".jpg";
			mapMiniName = "map_"+parts[1]+"_mini.jpg";
			date = parts[2];
		}
		
		/**
		 * Reads the cached file first, and only if nothing was read downloads it and writes the
		 * cache. Lines are appended to data, so callers only call it while data is empty.
		 */
		public void getData () {
	        try {
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().openFileInput(dataName)));

	        	String line;
	    		while ((line = reader.readLine()) != null) {
	    			data += line+"\n";
	    		}
	    		reader.close();
	            
	        } catch (FileNotFoundException e) {
	        } catch (IOException e) {
	        }
	        
	        //Not cached yet, download and cache it
	        if (data.length() == 0) {
		        try {
		            URL myURL = new URL("http://www.game-studio.example/weekly/"+dataName);
		            URLConnection conn = myURL.openConnection();
		            conn.connect();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            
		            String line;
		    		while ((line = reader.readLine()) != null) {
		    			data += line+"\n";
		    		}
		            
		            BufferedOutputStream os = new BufferedOutputStream(getContext().openFileOutput(dataName, Context.MODE_PRIVATE));
		            os.write(data.getBytes());
		            os.close();
		        } catch (IOException ex) {
		            Log.i(TAG, "Error grabbing image: " + ex.toString());
		        }
	        }
		}
		
		/**
		 * For each map, tries the cached file first and otherwise downloads it, then writes it
		 * back to the cache as JPEG at quality 90.
		 */
		public void getMaps() {
			
			try
	        {
	            FileInputStream mapTest = getContext().openFileInput(mapName);
	            map = BitmapFactory.decodeStream(mapTest);
	            mapTest.close();
	        }
	        catch(FileNotFoundException e)
	        {
	        }
	        catch (IOException ex) {
	        }
	        
	        if (map == null) {

		        try {
		            URL myURL = new URL("http://www.game-studio.example/weekly/"+mapName);
		            URLConnection conn = myURL.openConnection();
		            conn.connect();
		            BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
		            map = BitmapFactory.decodeStream(is);
		            is.close();
		            
		            BufferedOutputStream os = new BufferedOutputStream(getContext().openFileOutput(mapName, Context.MODE_PRIVATE));
		            map.compress(Bitmap.CompressFormat.JPEG, 90, os);
		            os.close();
		        } catch (IOException ex) {
		            Log.i(TAG, "Error grabbing image: " + ex.toString());
		        }
	        }
	        
	        try
	        {
	            FileInputStream mapTest = getContext().openFileInput(mapMiniName);
	            miniMap = BitmapFactory.decodeStream(mapTest);
	            mapTest.close();
	        }
	        catch(FileNotFoundException e)
	        {
	        }
	        catch (IOException ex) {
	        }
	        
	        if (miniMap == null) {
		        try {
		            URL myURL = new URL("http://www.game-studio.example/weekly/"+mapMiniName);
		            URLConnection conn = myURL.openConnection();
		            conn.connect();
		            BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
		            miniMap = BitmapFactory.decodeStream(is);
		            is.close();
		            
		            BufferedOutputStream os = new BufferedOutputStream(getContext().openFileOutput(mapMiniName, Context.MODE_PRIVATE));
		            miniMap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		            os.close();
		        } catch (IOException ex) {
		            Log.i(TAG, "Error grabbing image: " + ex.toString());
		        }
	        }
		}
		
		/**
		 * recycle frees the pixel memory, so these bitmaps must not be drawn afterwards.
		 */
		public void release () {
			if (map != null) {
				map.recycle();
				map = null;
			}
			
			if (miniMap != null) {
				miniMap.recycle();
				miniMap = null;
			}
		}
	}
	
	/**
	 * A score line "rank,name,score,level". For example, "1,abc,950,2" gives rank "1", name "abc",
	 * score "950" and difficulty level 2.
	 */
	private class Score {
		String rank = null;
		String score = null;
		String name = null;
		
		int level = 0;
		
		public Score (String s) {
			String[] parts = s.split(",");
			rank = parts[0];
			score = parts[2];
			name = parts[1];
			
			level = Integer.parseInt(parts[3]);
		}
	}
	
	/*
	 * Drives the periodic update and redraw of the view
	 */
	class RefreshHandler extends Handler {
		    
		/**
		 * One tick of the loop: update the game, then invalidate so onDraw runs and queues the
		 * next tick.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (imagesLoaded && threadRunning) {
				threadRunning = false;
			}
			
		    PloxView.this.update();
		    PloxView.this.invalidate();
		}
	    
	    /**
	     * Removing any pending message first keeps only one tick queued, however often onDraw
	     * runs.
	     */
	    public void sleep(long delayMillis) {
	    	this.removeMessages(0);
	        sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	}
}
