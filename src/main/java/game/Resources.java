package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's data: the texts of the chosen language, the player's progress record, the options,
 * sound, and the small maths and text helpers the screens share.
 */
public final class Resources
{
	/** Entries in one language's text table */
	private static final int TEXT_COUNT = 231;
	/** Entries read by each of the five loadChunk steps */
	private static final int CHUNK = 47;
	/** Numbered resource holding every language's table, one after another */
	private static final int TEXT_RESOURCE = 0;
	/** First text of the help pages: page p has its title at HELP_TEXT + 2p and its body after it */
	private static final int HELP_TEXT = 219;
	/** Record store of the player's progress */
	private static final String STORE = "GameProgress";

	/** Texts of the current language; lines within an entry are split by '|' */
	public static String[] texts;
	/** Step of the staged loaders, 0..100 */
	public static int loadStep;
	/** The languages, one column each in image 3 */
	public static String[] languages = { "English", "ENGLISH" };
	public static byte languageIndex;
	public static boolean languageSelected;

	public static boolean introPlayed;
	public static boolean campaignStarted;
	/** Campaign levels: 0 locked, 1 open, 2 done */
	public static byte[] levelStates = new byte[9];
	/** Levels open in free mode A */
	public static byte[] unlockedLevels = new byte[9];
	/** Campaign levels in the order they were done, from index 1, -1 ends the list */
	public static byte[] completionOrder = new byte[9];

	public static boolean soundEnabled;
	public static boolean vibeOn;
	/** The third option */
	public static boolean helpOn;

	/** Id of the sound playing, -1 for none */
	public static int currentSound = -1;
	private static Player player;

	private static Random generator = new Random();

	/**
	 * Reads the player's record; a missing record starts a new player.
	 */
	public static void load()
	{
		// The option flags come from the options record, so they are set even when the progress
		// record is missing.
		finishLoading();
		byte[] record = BaseScreen.readRecord(STORE);
		if (record == null)
		{
			resetCampaign();
			return;
		}
		// The read order must match save field for field; changing one without the other misreads
		// every stored record.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		try
		{
			languageIndex = in.readByte();
			languageSelected = in.readBoolean();
			introPlayed = in.readBoolean();
			campaignStarted = in.readBoolean();
			helpOn = in.readBoolean();
			in.readFully(levelStates);
			in.readFully(unlockedLevels);
			in.readFully(completionOrder);
			// readFully fills the whole array, so each array's length is part of the record
			// format.
			in.readFully(GameScreen.counters);
			in.readFully(GameScreen.cellFlags);
			for (int i = 0; i < 2; i++)
			{
				for (int j = 0; j < 9; j++)
				{
					for (int k = 0; k < 3; k++)
					{
						GameScreen.bestRecords[i][j][k] = in.readInt();
					}
				}
			}
			for (int i = 0; i < GameScreen.inventory.length; i++)
			{
				GameScreen.inventory[i] = in.readInt();
			}
			GameScreen.coins = in.readInt();
			GameScreen.coinsSnapshot = in.readInt();
			GameScreen.currentScore = in.readInt();
			GameScreen.previousScore = in.readInt();
			GameScreen.savedAmmoA = in.readShort();
			GameScreen.savedAmmo = in.readShort();
			GameScreen.savedBombs = in.readShort();
			GameScreen.savedSpecialCount = in.readByte();
			GameScreen.savedLivesLeft = in.readByte();
			GameScreen.savedGunLevel = in.readByte();
		}
		catch (IOException e)
		{
			// A truncated record resets the campaign fields. Values read before the failure, such
			// as the language, bestRecords and inventory, keep what was read.
			resetCampaign();
		}
	}

	/**
	 * Writes the player's record.
	 */
	public static void save()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(languageIndex);
			out.writeBoolean(languageSelected);
			out.writeBoolean(introPlayed);
			out.writeBoolean(campaignStarted);
			out.writeBoolean(helpOn);
			out.write(levelStates);
			out.write(unlockedLevels);
			out.write(completionOrder);
			out.write(GameScreen.counters);
			out.write(GameScreen.cellFlags);
			for (int i = 0; i < 2; i++)
			{
				for (int j = 0; j < 9; j++)
				{
					for (int k = 0; k < 3; k++)
					{
						out.writeInt(GameScreen.bestRecords[i][j][k]);
					}
				}
			}
			for (int i = 0; i < GameScreen.inventory.length; i++)
			{
				out.writeInt(GameScreen.inventory[i]);
			}
			out.writeInt(GameScreen.coins);
			out.writeInt(GameScreen.coinsSnapshot);
			out.writeInt(GameScreen.currentScore);
			out.writeInt(GameScreen.previousScore);
			out.writeShort(GameScreen.savedAmmoA);
			out.writeShort(GameScreen.savedAmmo);
			out.writeShort(GameScreen.savedBombs);
			out.writeByte(GameScreen.savedSpecialCount);
			out.writeByte(GameScreen.savedLivesLeft);
			out.writeByte(GameScreen.savedGunLevel);
		}
		catch (IOException e)
		{
			// On a write failure nothing is passed to saveRecord.
			return;
		}
		BaseScreen.saveRecord(STORE, bytes.toByteArray());
	}

	/**
	 * Starts the campaign over: level 1 open, nothing done, no coins, the shop full and the
	 * starting supplies and lives.
	 */
	public static void resetCampaign()
	{
		// completionOrder is cleared by the same loop; both arrays hold 9 entries.
		for (int i = 0; i < levelStates.length; i++)
		{
			levelStates[i] = 0;
			completionOrder[i] = -1;
		}
		// Level 1 is the first level. Index 0 of completionOrder holds 0, and the list proper
		// starts at index 1.
		levelStates[1] = 1;
		completionOrder[0] = 0;
		for (int i = 0; i < GameScreen.cellFlags.length; i++)
		{
			// Even cells get 1 and odd cells 0, so the pattern is 1, 0, 1, 0, and so on.
			GameScreen.cellFlags[i] = (byte) (1 - (i & 1));
		}
		// unlockedLevels, bestRecords, inventory and the language are not touched here.
		GameScreen.coins = 0;
		GameScreen.coinsSnapshot = 0;
		GameScreen.currentScore = 0;
		GameScreen.previousScore = 0;
		GameScreen.savedAmmoA = 5;
		GameScreen.savedAmmo = 5;
		GameScreen.savedBombs = 5;
		GameScreen.savedSpecialCount = 1;
		GameScreen.savedLivesLeft = 3;
		GameScreen.savedGunLevel = 0;
	}

	/**
	 * Frees the sound and the texts when the game ends.
	 */
	public static void releaseAssets()
	{
		stop();
		texts = null;
	}

	/**
	 * First step of a language load: the table the chunks fill.
	 */
	public static void loadPart()
	{
		if (texts == null)
		{
			texts = new String[TEXT_COUNT];
		}
	}

	/**
	 * Reads chunk k (0..4) of the current language's table.
	 */
	public static void loadChunk(int k)
	{
		// Five chunks of 47 make 235, more than 231, so chunk 4 starts at 188 and reads only 43.
		int first = k * CHUNK;
		int count = Math.min(CHUNK, TEXT_COUNT - first);
		// Each language's table follows the one before, so language 1 starts at entry 231.
		String[] part = BaseScreen.readStrings(TEXT_RESOURCE, languageIndex * TEXT_COUNT + first, count);
		// A failed read leaves those slots as they were, which is null on the first load.
		if (part != null)
		{
			// texts must exist already, so loadPart has to run first.
			System.arraycopy(part, 0, texts, first, count);
		}
	}

	/**
	 * Loads the level data (the spawn table and the event scripts) when a level is about to load.
	 */
	public static void loadData(boolean assets, boolean level)
	{
		if (level)
		{
			Entity.load(readBytes("e"));
		}
	}

	/**
	 * Takes the option flags from the options record.
	 */
	public static void finishLoading()
	{
		soundEnabled = BaseScreen.isMusicEnabled();
		vibeOn = BaseScreen.isVibrationEnabled();
	}

	/**
	 * Stops the menu sound before a level loads.
	 */
	public static void reset()
	{
		stop();
	}

	/**
	 * Plays sound id in the single player slot; the menu music, id 0, loops. The level-end music,
	 * id 6, plays once: the end of a level waits for it to finish.
	 */
	public static void playSound(int id)
	{
		// Stopping first keeps only one player alive at a time.
		stop();
		try
		{
			InputStream in = BaseScreen.openResource("/snd" + id + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			// A player that is closed from the start has no device to play on.
			if (player.getState() == Player.CLOSED)
			{
				player = null;
			}
			else
			{
				player.realize();
				BaseScreen.startPlayer(player, id == 0 ? -1 : 1, true, 0);
			}
		}
		catch (Exception e)
		{
			player = null;
		}
		// Set even when no player could be made, so this is not proof of sound; isMusicPlaying
		// checks the player.
		currentSound = id;
	}

	public static void stop()
	{
		BaseScreen.releaseMusic();
		if (player != null)
		{
			player.close();
			player = null;
		}
		currentSound = -1;
	}

	public static boolean isMusicPlaying()
	{
		// Only STARTED counts, so a sound that plays once reads false after it ends.
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * A random integer from a to b, both included, in either order.
	 */
	public static int random(int a, int b)
	{
		int low = Math.min(a, b);
		// nextInt needs a bound above 0; the +1 makes b included, so random(-12, 12) gives 25
		// values.
		return low + generator.nextInt(Math.abs(b - a) + 1);
	}

	/**
	 * The x part of a vector of the given length; angle 0..255 is one turn and 0 points up.
	 */
	public static int polarX(int angle, int radius)
	{
		// Angle 64 gives the full radius to the right. The cast truncates towards zero.
		return (int) (Math.sin(angle * Math.PI / 128) * radius);
	}

	/**
	 * The y part of the same vector; y grows downwards.
	 */
	public static int polarY(int angle, int radius)
	{
		// Angle 0 gives -radius, which points up.
		return (int) (-Math.cos(angle * Math.PI / 128) * radius);
	}

	/**
	 * Breaks s with '|' so that no line is wider than width pixels; existing breaks stay.
	 */
	public static String wrapText(String s, int width)
	{
		StringBuffer out = new StringBuffer();
		StringBuffer line = new StringBuffer();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			// A '|' past the end flushes the last word.
			char c = i < s.length() ? s.charAt(i) : '|';
			if (c == ' ' || c == '|')
			{
				String word = s.substring(start, i);
				// A word wider than width on its own still gets its own line, unbroken.
				if (line.length() > 0 && Renderer.textWidth(line + " " + word) > width)
				{
					out.append(line).append('|');
					line.setLength(0);
				}
				else if (line.length() > 0)
				{
					line.append(' ');
				}
				line.append(word);
				// The i < length test tells a real break from the end marker, so no '|' is added
				// at the end.
				if (c == '|' && i < s.length())
				{
					out.append(line).append('|');
					line.setLength(0);
				}
				start = i + 1;
			}
		}
		return out.append(line).toString();
	}

	/**
	 * Part 0 (title) or 1 (body) of help page 0..5.
	 */
	public static String getHelpText(int page, byte part)
	{
		// Pages 0..5 use entries 219..230, and 230 is the last of the 231.
		return texts[HELP_TEXT + page * 2 + part];
	}

	public static byte[] readBytes(String name)
	{
		return BaseScreen.readResourceBytes("/" + name);
	}
}
