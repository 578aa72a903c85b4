/*
 * GameView draws the field and turns touches and keys into aim and fire calls. GameThread holds
 * all game state and advances it every STEP_MS by posting itself on the view's queue; drawing
 * reads that state under the thread's lock, and the input calls are synchronized too. Levels come
 * from a text asset, parsed into grids of colour indexes with -1 for empty. Each step moves the
 * flying bubble, sticks it, pops groups, drops loose bubbles, lowers the ceiling and judges, and
 * reports through overridable hooks.
 */
package com.soltarel.template;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.R;
import com.samsoft.facade.CMainApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The bubble shooter. Distances are in bubble diameters: the field is 8 wide, rows are ROW_H
 * apart and every odd row is shifted right by half a bubble (so it holds 7).
 */
public class GameView extends View {
	public static final String LEVELS_ASSET = "levels.dat";
	static final int COLS = 8;
	static final int ROWS = 14;
	/** A bubble stuck at this row or below, counted from the top, loses the level. */
	static final int LOSE_ROW = 11;
	static final double ROW_H = Math.sqrt(3) / 2;
	static final double LAUNCH_X = 4.0;
	/**
	 * The launch point in field units; unit() sizes the view so its height reaches LAUNCH_Y + 1.
	 */
	static final double LAUNCH_Y = 12.2;
	static final double SPEED = 0.5;
	/**
	 * A flying bubble sticks once its centre is nearer than this to a grid bubble's centre, a
	 * little under one diameter.
	 */
	static final double STICK_DIST = 0.85;
	static final int SHOTS_PER_DROP = 8;
	/**
	 * At 40 ms a step, HURRY_STEPS is 6 s and AUTO_FIRE_STEPS 10 s of idling.
	 */
	static final int STEP_MS = 40;
	static final int HURRY_STEPS = 150;
	static final int AUTO_FIRE_STEPS = 250;
	/**
	 * Drawables for colour indexes 0 to 7, the digits a level may use.
	 */
	static final int[] BUBBLES = { R.drawable.bubble_1, R.drawable.bubble_2, R.drawable.bubble_3, R.drawable.bubble_4,
			R.drawable.bubble_5, R.drawable.bubble_6, R.drawable.bubble_7, R.drawable.bubble_8 };

	protected GameThread mThread;
	private SoundManager mSoundManager;
	/**
	 * Decoded bitmaps cached by resource id until cleanUp recycles them.
	 */
	private final List<BmpWrap> mBmps = new ArrayList<BmpWrap>();

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(null, -1);
	}

	public GameView(Context context, byte[] levels, int startingLevel) {
		super(context);
		init(levels, startingLevel);
	}

	private void init(byte[] levels, int startingLevel) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		mSoundManager = new SoundManager(getContext());
		if (levels == null) {
			try {
				java.io.InputStream in = getContext().getAssets().open(LEVELS_ASSET);
				// The whole asset is read into a buffer sized by available(); a read failure stops
				// construction with an IllegalStateException.
				levels = new byte[in.available()];
				BubbleInputStreamAdapter.read(levels, in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		mThread = createThread(parseLevels(new String(levels)), startingLevel);
	}

	protected GameThread createThread(List<int[][]> levels, int startingLevel) {
		return new GameThread(levels, startingLevel);
	}

	/** Levels are blank-line separated; a row is 8 characters, '-' for none or '0'..'7'. */
	static List<int[][]> parseLevels(String text) {
		List<int[][]> levels = new ArrayList<int[][]>();
		// Blocks are split at a line holding only whitespace; rows past ROWS and characters past
		// the row's length are ignored, and any character other than 0 to 7 leaves the cell empty.
		// Example: a second line "12-" fills cells 0 and 1 of row 1 and leaves the rest -1.
		for (String block : text.trim().split("\\n\\s*\\n")) {
			int[][] grid = emptyGrid();
			String[] lines = block.trim().split("\\n");
			for (int r = 0; r < lines.length && r < ROWS; r++) {
				for (int c = 0; c < rowLength(r) && c < lines[r].trim().length(); c++) {
					char ch = lines[r].trim().charAt(c);
					grid[r][c] = (ch >= '0' && ch <= '7') ? ch - '0' : -1;
				}
			}
			levels.add(grid);
		}
		return levels;
	}

	static int[][] emptyGrid() {
		int[][] grid = new int[ROWS][COLS];
		for (int[] row : grid) {
			java.util.Arrays.fill(row, -1);
		}
		return grid;
	}

	static int rowLength(int r) {
		// Odd rows are shifted half a bubble right and hold one fewer; their last array slot stays
		// -1.
		return r % 2 == 0 ? COLS : COLS - 1;
	}

	public GameThread getThread() {
		return mThread;
	}

	public void cleanUp() {
		mThread.stop();
		mSoundManager.cleanUp();
		for (BmpWrap w : mBmps) {
			if (w.bmp != null) {
				w.bmp.recycle();
			}
		}
		mBmps.clear();
	}

	void playSound(int sound) {
		if (mSoundManager != null) {
			mSoundManager.playSound(sound);
		}
	}

	private BmpWrap bmp(int id) {
		for (BmpWrap w : mBmps) {
			if (w.id == id) {
				return w;
			}
		}
		BmpWrap w = new BmpWrap(id);
		w.bmp = BitmapFactory.decodeResource(getResources(), id);
		mBmps.add(w);
		return w;
	}

	/** A bubble's size: the largest that fits the field's width and its height down to the launcher's bottom. */
	float unit() {
		// Example: a 480x800 view gives min(60, 60.6) = 60 pixels per unit; the floor of 1 keeps
		// divisors non-zero before layout gives the view a size.
		return Math.max(1f, Math.min(getWidth() / (float) COLS, getHeight() / (float) (LAUNCH_Y + 1)));
	}

	private void drawBmp(Canvas canvas, int id, double x, double y, double w, double h) {
		float u = unit();
		BmpWrap b = bmp(id);
		if (b.bmp != null) {
			canvas.drawBitmap(b.bmp, null, new RectF((float) (x * u), (float) (y * u), (float) ((x + w) * u), (float) ((y + h) * u)), null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		GameThread t = mThread;
		synchronized (t) {
			// The background spans the view's height in units; the compressor image covers the
			// rows the ceiling has come down.
			drawBmp(canvas, R.drawable.background, 0, 0, COLS, getHeight() / unit());
			drawBmp(canvas, R.drawable.compressor, 0, 0, COLS, t.mCeiling * ROW_H);
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < rowLength(r); c++) {
					if (t.mGrid[r][c] >= 0) {
						drawBmp(canvas, BUBBLES[t.mGrid[r][c]], t.cellX(r, c) - 0.5, t.cellY(r) - 0.5, 1, 1);
					}
				}
			}
			if (t.mMoving) {
				drawBmp(canvas, BUBBLES[t.mMovingColor], t.mX - 0.5, t.mY - 0.5, 1, 1);
			}
			canvas.save();
			float u = unit();
			// Only the launcher rotates, about the launch point; the loaded and next bubbles are
			// drawn upright after restore.
			canvas.rotate((float) Math.toDegrees(t.mAngle), (float) (LAUNCH_X * u), (float) (LAUNCH_Y * u));
			drawBmp(canvas, R.drawable.launcher, LAUNCH_X - 1, LAUNCH_Y - 1, 2, 2);
			canvas.restore();
			drawBmp(canvas, BUBBLES[t.mColor], LAUNCH_X - 0.5, LAUNCH_Y - 0.5, 1, 1);
			drawBmp(canvas, BUBBLES[t.mNextColor], LAUNCH_X + 1.5, LAUNCH_Y + 0.2, 0.6, 0.6);
			// This depends only on the idle count, so the image also shows when the rush option
			// stops the sound and auto-fire.
			if (t.mIdleSteps >= HURRY_STEPS) {
				drawBmp(canvas, R.drawable.hurry, 2, 6, 4, 1);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double x = event.getX() / unit();
		double y = event.getY() / unit();
		int action = event.getAction();
		// In aim-then-shoot mode pressing and dragging aim and lifting fires; otherwise a tap aims
		// and fires at once.
		if (FrozenBubble.getAimThenShoot()) {
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				mThread.aimAt(x, y);
			} else if (action == MotionEvent.ACTION_UP) {
				mThread.fire();
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			mThread.aimAt(x, y);
			mThread.fire();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Each press turns the launcher by 0.05 rad; setAngle clamps the result.
			mThread.setAngle(mThread.mAngle - 0.05);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mThread.setAngle(mThread.mAngle + 0.05);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			mThread.fire();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/** Runs the game a step every STEP_MS on the UI thread's queue while it is resumed. */
	public class GameThread implements Runnable {
		static final int PLAYING = 0;
		static final int WON = 1;
		static final int LOST = 2;
		private final List<int[][]> mLevels;
		private final Random mRandom = new Random();
		int mLevel;
		int[][] mGrid;
		int mCeiling = 0;
		int mShots = 0;
		int mState = PLAYING;
		int mColor = 0;
		int mNextColor = 0;
		double mAngle = 0;
		boolean mMoving = false;
		int mMovingColor = 0;
		double mX, mY, mDx, mDy;
		int mIdleSteps = 0;
		/**
		 * A new thread starts paused; doResume posts the first step, and after stop it never runs
		 * again.
		 */
		private boolean mPaused = true;
		private boolean mStopped = false;

		protected GameThread(List<int[][]> levels, int startingLevel) {
			mLevels = levels;
			// The setting is 1-based, so 3 means index 2; the index is then clamped into the level
			// list.
			int level = startingLevel >= 0 ? startingLevel : CMainApp.mSetting.getValueInt(levelKey(), 1) - 1;
			startLevel(Math.max(0, Math.min(level, levels.size() - 1)));
		}

		/** The setting that holds the 1-based level being played. */
		protected String levelKey() {
			return CONFIG_DATA.K_CUR_LEVEL;
		}

		/**
		 * Hooks for subclasses: onStep runs after each step outside the lock, onPopped gets the
		 * popped count, onBroughtDown everything that came down, and onResult the outcome of a
		 * finished level.
		 */
		protected void onStep() {
		}

		protected void onPopped(int count) {
			FrozenBubble.gotoUpdateScore(count);
		}

		protected void onBroughtDown(int count) {
			FrozenBubble.gotoUpdateStar(count);
		}

		protected void onResult(boolean win) {
			if (win) {
				pass();
			}
			FrozenBubble.gotoResultScene(win);
		}

		/** Counts the level as passed, won or skipped: K_PASSED_LEVEL rises to it, never falls. */
		protected void pass() {
			int passed = CMainApp.mStats.getValueInt(CONFIG_DATA.K_PASSED_LEVEL, CONFIG_DATA.V_PASSED_LEVEL_DEFAULT);
			CMainApp.mStats.setValueInt(CONFIG_DATA.K_PASSED_LEVEL, Math.max(passed, mLevel + 1));
		}

		synchronized void startLevel(int level) {
			mLevel = level;
			mGrid = new int[ROWS][];
			for (int r = 0; r < ROWS; r++) {
				// Rows are cloned so play never changes the parsed level, and a restart can
				// rebuild it.
				mGrid[r] = mLevels.get(level)[r].clone();
			}
			mCeiling = 0;
			mShots = 0;
			mState = PLAYING;
			mMoving = false;
			mIdleSteps = 0;
			mAngle = 0;
			// Colours are picked after the grid is set because randomColor chooses from the
			// bubbles on it.
			mColor = randomColor();
			mNextColor = randomColor();
			onBroughtDown(0);
			postInvalidate();
		}

		public synchronized int getCurrentLevelIndex() {
			return mLevel;
		}

		public void newGame() {
			startLevel(mLevel);
		}

		/** Goes on to the next level at once; the level left counts as passed. */
		public synchronized void newGame2() {
			pass();
			if (mLevel + 1 < mLevels.size()) {
				// Stores the next level 1-based (index + 2); on the last level it is only marked
				// passed and play stays where it is.
				CMainApp.mSetting.setValueInt(levelKey(), mLevel + 2);
				startLevel(mLevel + 1);
			}
		}

		public synchronized void pause() {
			mPaused = true;
			removeCallbacks(this);
		}

		/** Resumes play; after a result, play goes on with the next level or the same one again. */
		public synchronized void doResume() {
			// A finished level is replaced first, so resuming after a win or a loss starts fresh
			// play.
			if (mState == WON) {
				newGame2();
			} else if (mState == LOST) {
				newGame();
			}
			// Posts only when not already running, so repeated resumes do not start a second step
			// chain.
			if (mPaused && !mStopped) {
				mPaused = false;
				postDelayed(this, STEP_MS);
			}
		}

		synchronized void stop() {
			pause();
			mStopped = true;
		}

		public synchronized void saveState(Bundle map) {
			int[] cells = new int[ROWS * COLS];
			// Each row is saved at a stride of COLS, odd rows with their unused slot.
			for (int r = 0; r < ROWS; r++) {
				System.arraycopy(mGrid[r], 0, cells, r * COLS, COLS);
			}
			map.putIntArray("game-grid", cells);
			map.putIntArray("game-state", new int[] { mLevel, mCeiling, mShots, mState, mColor, mNextColor });
		}

		public synchronized void restoreState(Bundle map) {
			int[] cells = map.getIntArray("game-grid");
			int[] state = map.getIntArray("game-state");
			if (cells == null || state == null) {
				return;
			}
			for (int r = 0; r < ROWS; r++) {
				System.arraycopy(cells, r * COLS, mGrid[r], 0, COLS);
			}
			mLevel = state[0];
			mCeiling = state[1];
			mShots = state[2];
			mState = state[3];
			mColor = state[4];
			mNextColor = state[5];
			// A bubble in flight is not restored; its colour was already used up when it was
			// fired.
			mMoving = false;
			postInvalidate();
		}

		double cellX(int r, int c) {
			// Example: cell (1, 0) centres at x = 1.0, half a bubble right of (0, 0) at 0.5.
			return c + 0.5 + (r % 2) * 0.5;
		}

		double cellY(int r) {
			return (r + mCeiling) * ROW_H + 0.5;
		}

		/** A colour that is still on the grid. */
		int randomColor() {
			List<Integer> colors = new ArrayList<Integer>();
			for (int[] row : mGrid) {
				for (int v : row) {
					if (v >= 0 && !colors.contains(v)) {
						colors.add(v);
					}
				}
			}
			// Returns 0 on an empty grid; otherwise the next shots come only in colours that can
			// still match.
			return colors.isEmpty() ? 0 : colors.get(mRandom.nextInt(colors.size()));
		}

		synchronized void setAngle(double angle) {
			// About 80 degrees either side of straight up.
			mAngle = Math.max(-1.4, Math.min(1.4, angle));
			postInvalidate();
		}

		synchronized void aimAt(double x, double y) {
			// 0 is straight up and positive is right; a touch at (6, 10.2) gives atan2(2, 2),
			// about 0.785.
			setAngle(Math.atan2(x - LAUNCH_X, LAUNCH_Y - y));
		}

		synchronized void fire() {
			// Ignored while a bubble flies, after a result, or while paused.
			if (mMoving || mState != PLAYING || mPaused) {
				return;
			}
			mMoving = true;
			mMovingColor = mColor;
			mX = LAUNCH_X;
			mY = LAUNCH_Y;
			mDx = Math.sin(mAngle);
			mDy = -Math.cos(mAngle);
			mColor = mNextColor;
			mNextColor = randomColor();
			mIdleSteps = 0;
			playSound(FrozenBubble.SOUND_LAUNCH);
		}

		@Override
		public void run() {
			synchronized (this) {
				if (mPaused || mStopped) {
					return;
				}
				step();
				// Re-posting under the lock means pause, which removes callbacks under the same
				// lock, cannot fall between a check and a post.
				postDelayed(this, STEP_MS);
			}
			onStep();
			invalidate();
		}

		synchronized void step() {
			if (mState != PLAYING) {
				return;
			}
			if (!mMoving) {
				mIdleSteps++;
				if (!FrozenBubble.getDontRushMe()) {
					// The hurry sound plays only at exactly HURRY_STEPS; auto-fire resets the idle
					// count through fire.
					if (mIdleSteps == HURRY_STEPS) {
						playSound(FrozenBubble.SOUND_HURRY);
					} else if (mIdleSteps >= AUTO_FIRE_STEPS) {
						fire();
					}
				}
				return;
			}
			// Moves in five sub-steps of 0.1 per step, testing for contact every tenth of a
			// bubble; the loop ends as soon as the bubble sticks.
			for (double d = 0; d < SPEED && mMoving; d += 0.1) {
				mX += mDx * 0.1;
				mY += mDy * 0.1;
				if (mX < 0.5 || mX > COLS - 0.5) {
					// Mirrors the overshoot back into the field: x 0.45 becomes 0.55 at the left
					// wall, 7.6 becomes 7.4 at the right.
					mX = mX < 0.5 ? 1 - mX : 2 * COLS - 1 - mX;
					mDx = -mDx;
					playSound(FrozenBubble.SOUND_REBOUND);
				}
				// The top limit follows the ceiling, so a bubble also sticks to the lowered
				// compressor.
				if (mY - 0.5 <= mCeiling * ROW_H || touchesGrid()) {
					stick();
				}
			}
		}

		private boolean touchesGrid() {
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < rowLength(r); c++) {
					if (mGrid[r][c] >= 0 && Math.hypot(cellX(r, c) - mX, cellY(r) - mY) < STICK_DIST) {
						return true;
					}
				}
			}
			return false;
		}

		/** Puts the moving bubble in the nearest free cell, then pops, drops and judges. */
		private void stick() {
			mMoving = false;
			int bestR = 0, bestC = 0;
			double best = Double.MAX_VALUE;
			// Picks the nearest empty cell in the whole grid, not only one next to the bubble that
			// was hit.
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < rowLength(r); c++) {
					double d = Math.hypot(cellX(r, c) - mX, cellY(r) - mY);
					if (mGrid[r][c] < 0 && d < best) {
						best = d;
						bestR = r;
						bestC = c;
					}
				}
			}
			playSound(FrozenBubble.SOUND_STICK);
			place(bestR, bestC, mMovingColor);
		}

		/** Places a bubble and plays out what follows; returns how many bubbles came down. */
		synchronized int place(int row, int col, int color) {
			mGrid[row][col] = color;
			int down = 0;
			List<int[]> group = connected(row, col, true);
			// Three or more of one colour, the new bubble included, pop; down counts those plus
			// the ones left hanging.
			if (group.size() >= 3) {
				for (int[] cell : group) {
					mGrid[cell[0]][cell[1]] = -1;
				}
				playSound(FrozenBubble.SOUND_DESTROY);
				onPopped(group.size());
				down = group.size() + dropLoose();
				onBroughtDown(down);
			}
			// Every SHOTS_PER_DROP shots lower the ceiling one row, whether or not anything
			// popped.
			if (++mShots >= SHOTS_PER_DROP) {
				mShots = 0;
				mCeiling++;
				playSound(FrozenBubble.SOUND_NEWROOT);
			}
			judge();
			return down;
		}

		/** Removes every bubble that no longer hangs from the ceiling; returns how many fell. */
		private int dropLoose() {
			boolean[][] hung = new boolean[ROWS][COLS];
			// Marks everything reachable from row 0 through bubbles of any colour; the hung check
			// skips starts already reached.
			for (int c = 0; c < COLS; c++) {
				if (mGrid[0][c] >= 0 && !hung[0][c]) {
					for (int[] cell : connected(0, c, false)) {
						hung[cell[0]][cell[1]] = true;
					}
				}
			}
			int fell = 0;
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					if (mGrid[r][c] >= 0 && !hung[r][c]) {
						mGrid[r][c] = -1;
						fell++;
					}
				}
			}
			return fell;
		}

		/** The cells joined to (row, col): of its colour only, or of any colour. */
		List<int[]> connected(int row, int col, boolean sameColor) {
			List<int[]> found = new ArrayList<int[]>();
			boolean[][] seen = new boolean[ROWS][COLS];
			List<int[]> todo = new ArrayList<int[]>();
			todo.add(new int[] { row, col });
			seen[row][col] = true;
			while (!todo.isEmpty()) {
				// Depth-first search with an explicit stack; the start cell is always in the
				// result.
				int[] cell = todo.remove(todo.size() - 1);
				found.add(cell);
				// Hex neighbours: above and below an even row lie columns c - 1 and c, for an odd
				// row c and c + 1; e.g. (1, 2) touches (0, 2) and (0, 3).
				int r = cell[0], c = cell[1], shift = r % 2;
				int[][] near = { { r, c - 1 }, { r, c + 1 }, { r - 1, c - 1 + shift }, { r - 1, c + shift },
						{ r + 1, c - 1 + shift }, { r + 1, c + shift } };
				for (int[] n : near) {
					if (n[0] >= 0 && n[0] < ROWS && n[1] >= 0 && n[1] < rowLength(n[0]) && !seen[n[0]][n[1]]
							&& mGrid[n[0]][n[1]] >= 0 && (!sameColor || mGrid[n[0]][n[1]] == mGrid[row][col])) {
						seen[n[0]][n[1]] = true;
						todo.add(n);
					}
				}
			}
			return found;
		}

		/** An empty grid wins; a bubble at the bottom line loses. */
		private void judge() {
			boolean empty = true;
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					if (mGrid[r][c] >= 0) {
						empty = false;
						// Rows count from the ceiling: with mCeiling 2, a bubble in grid row 9
						// already loses.
						if (r + mCeiling >= LOSE_ROW) {
							mState = LOST;
						}
					}
				}
			}
			if (empty) {
				mState = WON;
			}
			if (mState != PLAYING) {
				playSound(mState == WON ? FrozenBubble.SOUND_WON : FrozenBubble.SOUND_LOST);
				onResult(mState == WON);
			}
		}
	}
}
