package unnamed;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends Canvas implements GameContext, Runnable
{
	private void arrangeUnits(byte orderMode)
	{
		int ri = 0;

		switch (orderMode)
		{
			// sort by the stored value, descending
			case 0:
				// Bubble sort, descending by [2]. Only a strict less-than swaps, so equal values
				// keep their order.
				for (int i = 0; i < actionCount2 - 1; i++)
					for (int o = 0; o < actionCount2 - 1 - i; o++)
					{
						if (actionQueue[o][2] < actionQueue[o + 1][2])
						{
							int[] t = actionQueue[o];
							actionQueue[o] = actionQueue[o + 1];
							actionQueue[o + 1] = t;
						}
					}
				break;
			// order by random
			case 1:
				// Zero marks a slot as free for the probing below.
				for (int i = 0; i < actionCount2; i++)
					actionQueue[i][2] = 0;

				// Places unit i at a random free slot, walking forward with wrap-around. A slot
				// counts as free while its [2] is 0, so this relies on every speed() being
				// nonzero.
				for (int i = 0; i < actionCount2; i++)
				{
					// find a random free slot, then paste the units' attributes to actionQueue
					for (ri = random.nextInt() >>> 16;
						 actionQueue[ri % actionCount2][2] != 0;
						 ri = ++ri % actionCount2);

					// Needed when the first probe is already free, since the loop only reduces ri
					// after a step.
					ri %= actionCount2;

					// [0] is 0 for an ally and 1 for an enemy; [1] is the index within that side.
					// Assumes actionCount2 is allyCount + enemyCount.
					actionQueue[ri][0] = i < allyCount ? 0 : 1;
					actionQueue[ri][1] = i < allyCount ? i : i - allyCount;
					actionQueue[ri][2] = i < allyCount ? actorArray[i].speed() : enemies2[i - allyCount].speed();
				}
				break;
			// order by speed (fluctuating)
			case 2:
				// Each speed is shifted by a whole percent from -20 to +20, truncated toward zero:
				// speed 50 with an offset of +10 becomes 55. The queue is left unsorted.
				for (int i = 0; i < actionCount2; i++)
				{
					// paste the units' attributes to actionQueue
					actionQueue[i][0] = i < allyCount ? 0 : 1;
					actionQueue[i][1] = i < allyCount ? i : i - allyCount;
					actionQueue[i][2] = i < allyCount ? actorArray[i].speed() : enemies2[i - allyCount].speed();

					// randomize the pasted data
					actionQueue[i][2] += (actionQueue[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100;
				}
				break;
			// enemies first (fluctuating)
			case 3:
				// Enemies fill the first enemyCount slots and allies follow; speeds vary as in
				// case 2.
				for (int i = 0; i < actionCount2; i++)
				{
					// paste the units' attributes to actionQueue
					actionQueue[i][0] = i < enemyCount ? 1 : 0;
					actionQueue[i][1] = i < enemyCount ? i : i - enemyCount;
					actionQueue[i][2] = i < enemyCount ? enemies2[i].speed() : actorArray[i - enemyCount].speed();

					// randomize the pasted data
					actionQueue[i][2] += (actionQueue[i][2] * (((random.nextInt() >>> 16) % 41) - 20)) / 100;
				}
				break;
		}
	}

	private void playMusic(String path, String bgm, int loop)
	{
		if (!AudioSettings.enabled)
			return;

		// Closes any running track first, so bgmPlayer holds at most one player.
		stopMusic();

		try
		{
			InputStream is = openResource(getClass(), path + bgm);

			if (is != null)
			{
				bgmPlayer = Manager.createPlayer(is, "audio/midi");
				bgmPlayer.prefetch();
				// Follows Player.setLoopCount: -1 repeats forever, and 0 is rejected and reported
				// by the catch below.
				bgmPlayer.setLoopCount(loop);
				VolumeControl vc = (VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl");
				vc.setLevel(AudioSettings.volume());
				bgmPlayer.start();
				is.close();
			}
		}
		catch (Exception e)
		{
			System.err.println(new StringBuffer("load background music err ").append(bgm).toString());
			e.printStackTrace();
		}
	}

	private void loadBanner(String imageName)
	{
		borderFrame = loadSprite(borderFrame, "", imageName, 0, 0);
		borderFrame.setPosition(GameContext.BANNER_X, GameContext.BANNER_Y);
	}

	// loads "/images/" + subdir + filename, unless s is already loaded
	public static Sprite loadSprite(Sprite s, String subdir, String filename, int w, int h)
	{
		// An already-loaded sprite is returned unchanged; on a load failure the result is null.
		if (s != null)
			return s;

		StringBuffer path = new StringBuffer();
		path.append("/images/").append(subdir).append(filename);

		try
		{
			// Both sizes 0 make the whole image one frame.
			if (w == 0 && h == 0)
				s = new Sprite(Image.createImage(path.toString()));
			else
				s = new Sprite(Image.createImage(path.toString()), w, h);
		}
		catch (Exception exception)
		{
			System.out.println(new StringBuffer().append("載入圖片 ").append(filename).append("錯誤！").toString());
			exception.printStackTrace();
		}

		return s;
	}

	/**
	 * @param itembar	左、中、右 (frame 0, 1, 2)
	 * @param n			目前值
	 * @param base		最大值
	 * @param x        		x坐標
	 * @param y        		y坐標
	 * @param w        		棒寬度
	 */
	private static void paintBar(Graphics graphics, Sprite itembar,  int n, int base, int x, int y, int w)
	{
		// Scaled by 10000 to keep the fraction in integers: w 60, n 30 and base 120 give 2500, so
		// 15 px. base must be nonzero, and n above base draws past w.
		int barCurrent = w * (n * 10000 / base) / 10000;
		if (n == 0)
			return;//值為零時不畫
		int paintX = x;
		// One sprite per pixel column; a bar one pixel wide shows only the left frame.
		for (; paintX < x + barCurrent; paintX++)
		{
			if (paintX == x)//如果畫到了整支棒棒的最左邊就畫左
				itembar.setFrame(0);
			else if (paintX == x + barCurrent - 1)//如果畫到了整支棒棒的最右邊就畫右
				itembar.setFrame(2);
			else//如果畫到了整支棒棒的中間就畫中間
				itembar.setFrame(1);

			itembar.setPosition(paintX, y);
			itembar.paint(graphics);
		}
	}

	/**
	 * 產生一個內容值一致的 int array
	 */
	private static int[] filledArray(int w, int h, int filler)
	{
		int[] fa = new int[w * h];
		for (int i = 0; i < fa.length; i++)
			fa[i] = filler;
		return fa;
	}

	private void paintSegments(int[] segment, int[] color)
	{
		Sprite sprite = null;//選擇要用的數字圖
		if (segment[0] >= 0) 
			sprite = frameIcon;
		else if (segment[0] < 0)
			sprite = arrowSprite;

		// canAttack overrides the sign-based choice.
		if (canAttack)
			sprite = highlightSprite;

		int digit = segment[3];
		int number = segment[4];
		// An unknown digit count or level paints nothing.
		final int[] COLUMN = lookupFrames(digit, number);
		if (COLUMN == null)
			return;

		// Paints color[digit] down to color[1] as numbers, and color[0] is never used. 24 is
		// Graphics.TOP | Graphics.RIGHT, so value i ends i sprite widths left of segment[1],
		// raised 3 px per COLUMN step.
		for (int i = digit; i >= 1; i--)
			paintNumber(
				graphics,
				sprite,
				color[i],
				segment[1] - (sprite.getWidth() * i),
				segment[2] - COLUMN[i - 1] * 3,
				0,
				24
			);
	}

	private void paintShadow(int[] segment)
	{
		final int[] COLUMN;
		if ((COLUMN = lookupFrames(0, segment[4])) == null)
			return;
		// Centered on segment[1] and raised 3 px per offset step.
		logoSprite.setPosition(
			segment[1] - logoSprite.getWidth() / 2,
			segment[2] - COLUMN[0] * 3
		);	
		logoSprite.paint(graphics);
	}

	private void paintTarget(int[] segment)
	{
		final int[] COLUMN;
		if ((COLUMN = lookupFrames(0, segment[4])) == null)
			return;
		hpBarSprite.setPosition(
			segment[1] - hpBarSprite.getWidth() / 2,
			segment[2] - COLUMN[0] * 3
		);
		hpBarSprite.paint(graphics);
	}

	/**
	 * Vertical offset steps per column for the given frame; null for unknown input.
	 * @invoke paintSegments(), paintShadow(), paintTarget()
	 */
	private static int[] lookupFrames(int type, int levelNumber)
	{
		// Types 0 and 1 give one offset, and types 2 to 4 give that many. Levels outside 1 to 14
		// return null. A new array is built on each call.
		switch (type)
		{
			case 0:
				switch (levelNumber)
				{
					case 9:
						return new int[] { 2 };
					case 4:
					case 6:
					case 8:
					case 10:
						return new int[] { 1 };
					case 1:
					case 2:
					case 3:
					case 5:
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
						return new int[] { 0 };
				}
				break;
			case 1:
				switch (levelNumber)
				{
					case 9:
						return new int[] { 2 };
					case 4:
					case 6:
					case 8:
					case 10:
						return new int[] { 1 };
					case 1:
					case 2:
					case 3:
					case 5:
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
						return new int[] { 0 };
				}
				break;
			case 2:
				switch (levelNumber)
				{
					case 8:
						return new int[] { 2, 1 };
					case 11:
						return new int[] { 1, 2 };
					case 9:
						return new int[] { 3, 2 };
					case 5:
					case 7:
						return new int[] { 1, 0 };
					case 6:
					case 12:
						return new int[] { 0, 1 };
					case 10:
						return new int[] { 2, 3 };		
					case 4:
					case 1:
					case 2:
					case 3:
					case 13:
					case 14:
						return new int[] { 0, 0 };
				}
				break;
			case 3:
				switch (levelNumber)
				{
					case 10:
						return new int[] { 2, 1, 0 };
					case 11:
						return new int[] { 3, 2, 1 };
					case 12:
						return new int[] { 2, 3, 2 };
					case 13:
						return new int[] { 1, 2, 3 };
					case 14:
						return new int[] { 0, 1, 2 };
					case 8:
					case 6:
						return new int[] { 0, 1, 0 };
					case 9:
					case 7:
						return new int[] { 1, 0, 1 };
					case 5:
						return new int[] { 1, 0, 0 };
					case 4:
					case 1:
					case 2:
					case 3:
						return new int[] { 0, 0, 0 };
				}
				break;
			case 4:
				switch (levelNumber)
				{
					case 9:
						return new int[] { 1, 0, 1, 0 };
					case 11:
						return new int[] { 3, 2, 1, 0 };
					case 12:
						return new int[] { 2, 3, 2, 1 };
					case 8:
						return new int[] { 0, 1, 0, 1 };
					case 13:
						return new int[] { 1, 2, 3, 2 };
					case 14:
						return new int[] { 0, 1, 2, 3 };
					case 7:
						return new int[] { 1, 0, 1, 0 };
					case 10:
						return new int[] { 2, 1, 0, 1 };
					case 5:
						return new int[] { 1, 0, 0, 0 };
					case 6:
						return new int[] { 0, 1, 0, 0 };
					case 1:
					case 2:
					case 3:
					case 4:
						return new int[] { 0, 0, 0, 0 };
				}
				break;
		}

		return null;
	}

	/**
	 * paint a integer
	 */
	private static void paintNumber(Graphics graphics, Sprite baseSprite, int p, int basePointX, int basePointY, int gap, int MAX)
	{
		// The do-while counts 0 as one digit. MAX is the anchor: width 8, gap 0 and three digits
		// with RIGHT start 24 px left of basePointX. Any other anchor uses the base point as
		// top-left.
		int digit = 0, x = basePointX, y = basePointY, tempratureNumber = p;
		// count the digits
		do digit++; while ((tempratureNumber /= 10) != 0);
		// Anchor moving
		switch (MAX)
		{
			case Graphics.VCENTER | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				x = basePointX;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY - baseSprite.getHeight() / 2;
				break;
			case Graphics.TOP | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY;
				break;
			case Graphics.TOP | Graphics.LEFT:
				x = basePointX;
				y = basePointY;
				break;
			case Graphics.TOP | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY;
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				x = basePointX - (baseSprite.getWidth() + gap) * digit / 2;
				y = basePointY - baseSprite.getHeight();
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				x = basePointX;
				y = basePointY - baseSprite.getHeight();
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				x = basePointX - (baseSprite.getWidth() + gap) * digit;
				y = basePointY - baseSprite.getHeight();
				break;
		}

		String showNumberString = String.valueOf(p);	// get Number String
		int strLong = showNumberString.length();	// 取字串長度

		/* draw number one by one */
		for (int k = 0; k < strLong; k++)
		{
			// The frame index equals the digit, so baseSprite needs frames 0 to 9. p must be
			// non-negative, since '-' cannot be parsed into a frame.
			baseSprite.setFrame(Integer.valueOf(showNumberString.substring(k, k + 1))); // frame of the digit
			baseSprite.setPosition(x + k * (baseSprite.getWidth() + gap), y);	// move to the new anchor
			baseSprite.paint(graphics);
		}
	}

	// -- image: loading and changing color

	public final int[] loadUnitPixels(Actor actor, String graphicsFile, int colorCode)
	{
		if (Settings.noImages)
			return null;
	
		// A cached array is returned as is, and colorCode is ignored on this path.
		if (Settings.cacheImages && actor.pixels != null)
			return actor.pixels;

		Image retImage = null;
		try
		{
			retImage = Image.createImage(new StringBuffer("/images/").append(graphicsFile).toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		actor.pixels = new int[retImage.getHeight() * retImage.getWidth()];
	
		retImage.getRGB(actor.pixels, 0, retImage.getWidth(), 0, 0, retImage.getWidth(), retImage.getHeight());
	
		// convert pure white to transparent
		for (int i = 0; i < actor.pixels.length; i++)
			actor.pixels[i] = actor.pixels[i] == 0xFFFFFFFF ? 0x00FFFFFF : actor.pixels[i];

		// White was made transparent first, so the tint leaves it out.
		if (colorCode == 0)
			return actor.pixels;
	
		// fillOpaque changes actor.pixels in place, so with cacheImages the cached array stays
		// tinted and is returned later without recoloring.
		return fillOpaque(actor.pixels, colorCode);
	}

	/**
	 * Partly transparent pixels are replaced too, alpha included, and the array is changed in
	 * place.
	 */
	private static int[] fillOpaque(int[] pixels, int colorCode)
	{
		// replace every non-transparent (alpha > 0) pixel with colorCode
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] >>> 24) != 0)
				pixels[i] = colorCode;
	
		return pixels;
	}

	public static int[] fadeAlpha(int[] pixels, int delta)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			int a = pixels[i] >>> 24;

			if (a == 0)
				continue;
	
			// Alpha is clamped at 0: 0xFF with delta 0x40 becomes 0xBF.
			if ((a -= delta) < 0)
				a = 0;
	
			// & binds tighter than |, so RGB is kept and only alpha is replaced.
			pixels[i] = pixels[i] & 0x00FFFFFF | (a << 24);
		}
	
		return pixels;
	}

	public int[] buffer;
	public Sprite borderFrame;

	public byte actionPhase;
	public int animFrame;
	public int allyCount;
	public int enemyCount;
	public int actionCount2;

	public Actor[] actorArray;
	public Actor[] enemies2;

	public boolean canAttack;

	public Sprite frameIcon;
	public Sprite hpBarSprite;
	public Sprite logoSprite;
	public Sprite arrowSprite;
	public Sprite highlightSprite;
	public Sprite sprite;

	public Graphics graphics;
	public int[] candidateIds;
	public boolean dirty;
	private int colCount;
	/**
	 * Rows of {side, index within side, ordering value}, where side 0 is an ally and 1 an enemy.
	 */
	public int[][] actionQueue;

	public Player bgmPlayer;

	public final void endBattle()
	{
		// disabled allies are left with 1 hp
		for (int i = 0; i < allyCount; i++)
			if (isDisabled(actorArray[i]))
				actorArray[i].stats.hp = 1;

		stopMusic();
		dirty = true;
	}

	private void stopMusic()
	{
		// A closed player is skipped. close and clearing still run when stop throws.
		if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED)
		{
			try
			{
				bgmPlayer.stop();
			}
			catch (MediaException me)
			{
				System.err.println("music of background is field in closeMusic()!");
				me.printStackTrace();
			}

			bgmPlayer.close();
			bgmPlayer = null;
		}
	}

	// -- AI

	/**
	 * main part of AI.
	 * @param actorArray1 own units
	 * @param exAction index of the acting unit
	 * @param actorArray2 opposing units
	 */
	private void chooseAction(Actor[] actorArray1, int exAction, Actor[] actorArray2)
	{
		// by chance the unit takes action type 3
		if ((random.nextInt() >>> 16) % 100 + 1 <= actorArray1[exAction].stats.chance)
		{
			// The roll runs from 1 to 100, so chance 0 never reaches here and 100 always does.
			actorArray1[exAction].actionType = 3;
			return;
		}

		/**** randomly choose the skill of this action ****/
		int i = pickWeighted(actorArray1[exAction].stats);
		// skillIds() is read at the index picked from weights(), so both lists must line up.
		int j = Integer.parseInt((String)actorArray1[exAction].stats.skillIds().elementAt(i));
		final ItemData skill = new ItemData(j);
		actorArray1[exAction].chosenId = skill.id;

		// Kind 1 targets the opposing side, 5 the own side, and 2 and 6 index 0. Other kinds keep
		// the previous targetIndex.
		switch (skill.kind)
		{
			case 1:
				actorArray1[exAction].targetIndex = pickTarget(actorArray2);
				break;
			case 5:
				actorArray1[exAction].targetIndex = pickTarget(actorArray1);
				break;
			case 2:
			case 6:
				actorArray1[exAction].targetIndex = 0;
		}

		// the first entry gives action type 0, any other entry type 1
		actorArray1[exAction].actionType = i == 0 ? (byte) 0 : (byte) 1;
	}

	/**
	 * 隨機選目標，或選血較多、較少的目標。
	 */
	private static int pickTarget(Actor[] actors)
	{
		int baseIndex = 0;
		// Roll 1 to 100: 1-39 picks at random, 40-69 the highest hp and 70-100 the lowest. The
		// random branch does not skip state 2 and needs a non-empty array.
		int round = (random.nextInt() >>> 16) % 100 + 1;

		if (round < 40)
			/* randomly attack */
			baseIndex = round % actors.length;
		else if (round >= 40 && round < 70)
			/* attack a higher HP enemy */
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i].state == 2)
					continue;

				// A strict comparison keeps the lowest index on ties.
				if (actors[i].stats.hp > actors[baseIndex].stats.hp)
					baseIndex = i;
			}
		else
			/* attack a lower HP enemy */
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i].state == 2)
					continue;

				if (actors[i].stats.hp < actors[baseIndex].stats.hp)
					baseIndex = i;
			}

		return baseIndex;
	}

	/**
	 * Picks an index at random, weighted by tr.weights().
	 * @param tr
	 * @return the picked index, 0 if all weights are zero
	 */
	private static int pickWeighted(TextResource tr)
	{
		Vector w = tr.weights();
		int totalWeight = 0;
		int baseIndex = 0, rangePivot = 0;
		
		for (int k = 0; k < w.size(); k++)
			totalWeight += ((Integer)w.elementAt(k)).intValue();
		
		if (totalWeight == 0)
			return 0;
			
		// The roll runs from 1 to totalWeight, and the shift keeps it non-negative before %.
		int round = (random.nextInt() >>> 16) % totalWeight + 1;

		for (int i = 0; i < w.size(); i++)
		{
			rangePivot += ((Integer)w.elementAt(i)).intValue();

			// Entry i owns the range (previous sum, running sum], and a zero weight gives an empty
			// range that is never picked. With weights 3, 1, 6, rolls 1-3 give 0, 4 gives 1 and
			// 5-10 give 2.
			if (baseIndex < round && round <= rangePivot)
				return i;

			baseIndex = rangePivot;
		}

		return 0;
	}
}
