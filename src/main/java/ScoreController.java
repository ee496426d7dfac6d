/*
 * Shows a game's high-score screens in one of two modes. In device-only mode it keeps five named
 * entries per table; in online mode it also reports results to a scoring web service and shows
 * that service's leaderboards. Input handlers request a screen in state[19], and update() builds
 * it through buildScreen or updateScreen and records it as current in state[18]. Confirmations are
 * deferred through confirmPending to handleResult or handleTransition. Network work runs on a
 * worker thread that chains actions through state[9] and locks this object while writing results,
 * as update() does while building. start() must run first, since it creates the state arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One instance serves as both the screen listener and the Runnable for request threads, so the
 * worker and the UI code lock the same object.
 */
public final class ScoreController implements Listener, Runnable
{
	// true when scores are kept only on the device, false when the online service is used
	private boolean localMode = !RecordStorage.onlineMode;

	private static ScriptScreen screen;
	private static SoftKeyCanvas canvas;
	private static GameMIDlet midlet;
	private static Command[] commands;
	/**
	 * Set by OK commands or the fire key and consumed by the next update(), so selection handling
	 * runs on the update path rather than inside the input callback.
	 */
	private static boolean confirmPending;
	private static int[][] labelIds;
	/**
	 * Per table, six rows of column values: rows 0 to 4 are the best five in descending order of
	 * column 0, and row 5 is spare room that insertions shift into.
	 */
	private static int[][][] scores;
	/**
	 * Shared slots, by use: 0 tables, 1 columns per table, 2-5 numbers from a leaderboard reply,
	 * 6-8 counters sent in a report, 9 pending request action (0 idle), 12 last server status, 13
	 * shown table, 14 prompt string id, 15 screen after a message, 16 target passed to the host
	 * screen, 17 screen that Back returns to, 18 current screen, 19 requested screen (0 none), 20
	 * exit result, 21-22 table range to fetch.
	 */
	private static int[] state;
	/**
	 * Shared strings, by use: 0 footer text from a leaderboard reply, 1 player name, 2 value from
	 * prompt 196, 3 identifier returned after login or creation (empty means no account), 4 value
	 * from prompt 175, 5 title, 6 carrier, 7 locale pair, 10 last server error, 11 body of the
	 * next page, 12 game id, 13 flag sent on account creation.
	 */
	private static String[] texts;
	/**
	 * Thread running run(). It is nulled on completion or on Cancel; a cancelled thread keeps
	 * running but discards its reply.
	 */
	private static Thread worker;
	/**
	 * True only right after a successful create request, so the confirmation message offers OK
	 * without Back.
	 */
	private static boolean accountCreated;
	/**
	 * True while stored device scores are shown. A leaderboard reply sets it false, which adds the
	 * overall and summary entries to the table list.
	 */
	private static boolean showLocal = true;
	/**
	 * Checked by run() under the lock before a reply is read, so a cancelled request changes no
	 * state.
	 */
	private static boolean cancelled;
	/**
	 * Gates online screen rebuilding. buildScreen clears it, and each command, result or finished
	 * request sets it again, so a requested screen is built once per event.
	 */
	private static boolean refreshAllowed = true;
	/**
	 * Cells of the last reply, by table, row and column. Column 0 holds the position, 1 the name
	 * and the rest the values.
	 */
	private static String[][][] leaderboard;
	/**
	 * Per table: 0 rows, 1 columns, and 2 and 3 the numbers shown through string 186. The extra
	 * slot after the last table holds the overall entry.
	 */
	private static int[][] leaderboardInfo;
	/**
	 * Player names parallel to the rows of scores, used only in device-only mode.
	 */
	private static String[][] localNames = null;
	/**
	 * Score handed to submitScore in device-only mode, kept until it is inserted.
	 */
	private static int[] pendingScore;
	/**
	 * One-based place of the last device-only submission. It starts at 6, meaning outside the top
	 * five, and drops by one for each stored row the score beats.
	 */
	private static int rank;
	/**
	 * Makes buildLevelText print a rank line; it is cleared after one page so the line appears
	 * only right after a submission.
	 */
	private static boolean showRank;
	
	/**
	 * Service action names indexed by state[9]. Index 0 is the idle value that ends the request
	 * loop in run().
	 */
	private static final String[] ACTIONS = {"", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"};
	/**
	 * Built once when the class loads, so RecordStorage.scoreServiceUrl must already hold its
	 * value; each request appends an action name.
	 */
	private static final String SERVICE_URL = new StringBuffer().append(RecordStorage.scoreServiceUrl).append("services/hybrid/").toString();
	
	/**
	 * Stores the host objects and allocates the shared arrays. It must precede every other call
	 * because they all index state and texts. state[16] starts at 5 and no exit result is pending.
	 */
	public final void start(final GameMIDlet midlet, final ScriptScreen screen, final SoftKeyCanvas canvas)
	{
		ScoreController.midlet = midlet;
		ScoreController.screen = screen;
		ScoreController.canvas = canvas;
		ScoreController.state = new int[23];
		ScoreController.texts = new String[15];
		ScoreController.state[16] = 5;
		ScoreController.state[20] = 0;
		
		if (this.localMode)
		{
			this.initLocal();
		}
		else
		{
			this.initOnline();
		}
	}
	
	/**
	 * Records a finished game and returns its one-based place, where 6 means outside the top five.
	 * In device-only mode it ranks by values[0] through insertLocalScore and requests the table
	 * page 44. Online, table -1 only adds values[0] to the running total in state[8] and counts a
	 * game in state[7] for the next report.
	 */
	public final int submitScore(final int table, final int[] values, final String name)
	{
		if (this.localMode)
		{
			ScoreController.showRank = true;
			ScoreController.rank = 6;
			
			// values must be no longer than the column count sized in initLocal.
			for (int i = 0; i < values.length; ++i)
			{
				ScoreController.pendingScore[i] = values[i];
			}
			
			ScoreController.state[13] = table;
			
			// Only a value beating the fifth row is inserted; otherwise rank stays 6 and the page
			// shows the not-placed line.
			if (ScoreController.pendingScore[0] > ScoreController.scores[table][4][0])
			{
				this.insertLocalScore(ScoreController.pendingScore, name == null ? "" : name);
				ScoreController.state[19] = 44;
			}
			else
			{
				ScoreController.state[19] = 44;
			}
			
			return ScoreController.rank;
		}
		else
		{
			if (table == -1)
			{
				ScoreController.state[8] += values[0];
				++ScoreController.state[7];
				this.saveRecords();
				return 1;
			}
			else
			{
				// Rows are scanned best first, and the first smaller row is the insertion point.
				// Example: for column 0 rows 50,40,30,20,10 and values[0] 45, the scan stops at
				// position 1; rows 4..1 move down to 5..2, row 1 takes the new values and 2 is
				// returned. Equal values do not displace an entry.
				for (int position = 0; position < 5; ++position)
				{
					if (values[0] > ScoreController.scores[table][position][0])
					{
						for (int column = 0; column < ScoreController.state[1]; ++column)
						{
							// Shifting from the bottom up copies each row before it is
							// overwritten, and row 5 absorbs the old fifth entry.
							for (int row = 5; row > position; --row)
							{
								ScoreController.scores[table][row][column] = ScoreController.scores[table][row - 1][column];
							}
							
							ScoreController.scores[table][position][column] = values[column];
						}
						
						this.saveRecords();
						ScoreController.state[13] = table;
						return position + 1;
					}
				}
				
				// Not placed: nothing is saved and the shown table is left unchanged.
				return 6;
			}
		}
	}
	
	/**
	 * Called each frame. It builds a requested screen, then runs a deferred confirmation, and
	 * otherwise lets the host screen animate. A confirmation returns early, so the screen it
	 * requests is built on the next call.
	 */
	public final void update(final int elapsed, final int time)
	{
		if (this.localMode)
		{
			// A non-zero state[19] means a screen was requested. It is cleared after building so
			// the page is built only once.
			if (ScoreController.state[19] != 0)
			{
				this.updateScreen();
				ScoreController.state[19] = 0;
			}
			
			if (ScoreController.confirmPending)
			{
				this.handleTransition();
				ScoreController.confirmPending = false;
				return;
			}
			
			ScoreController.screen.update(elapsed, time);
		}
		else
		{
			// Online, rebuilding also waits for refreshAllowed and holds the lock shared with
			// run(), so a page never reads half-written reply data.
			if (ScoreController.state[19] != 0 && ScoreController.refreshAllowed)
			{
				synchronized (this)
				{
					this.buildScreen();
					ScoreController.state[19] = 0;
				}
			}
			
			if (ScoreController.confirmPending)
			{
				this.handleResult();
				ScoreController.confirmPending = false;
				return;
			}
			
			ScoreController.screen.update(elapsed, time);
		}
	}
	
	/**
	 * Hands an exit result to the host screen with target state[16], then clears it so it is sent
	 * once; the result is set when screen 1 or 2 is requested. Online, leaderboard data and soft
	 * keys are dropped first so their memory can be reclaimed.
	 */
	public final void applyPending()
	{
		if (this.localMode)
		{
			if (ScoreController.state[20] != 0)
			{
				ScoreController.screen.setTarget(2, ScoreController.state[16]);
				ScoreController.screen.handleResult(ScoreController.state[20]);
				ScoreController.state[20] = 0;
			}
		}
		else if (ScoreController.state[20] != 0)
		{
			ScoreController.leaderboard = (String[][][])null;
			ScoreController.texts[10] = null;
			ScoreController.texts[0] = null;
			if (ScoreController.commands != null)
			{
				for (int i = 0; i < ScoreController.commands.length; ++i)
				{
					ScoreController.canvas.clearSoftKey(ScoreController.commands[i]);
				}
			}
			ScoreController.commands = null;
			ScoreController.screen.setTarget(2, ScoreController.state[16]);
			ScoreController.screen.handleResult(ScoreController.state[20]);
			ScoreController.state[20] = 0;
			System.gc();
		}
	}
	
	/**
	 * Everything visible is drawn by TextPanel from the list or page last opened by buildScreen or
	 * updateScreen; the full flag is not used.
	 */
	public final void paint(final Graphics graphics, final boolean full)
	{
		TextPanel.paint(graphics);
	}
	
	/**
	 * Command types are the MIDP constants: 2 BACK, 3 CANCEL and 4 OK. OK only sets
	 * confirmPending, and the choice is handled on the next update().
	 */
	public final void commandSelected(final Command command)
	{
		if (this.localMode)
		{
			switch (command.getCommandType())
			{
			case 2:
			case 3:
				// On the name-entry page the text editor handles Back and Cancel; elsewhere they
				// go to the screen stored in state[17].
				if (ScoreController.state[18] == 46)
				{
					ScoreController.screen.commandSelected(command);
				}
				else
				{
					ScoreController.state[19] = ScoreController.state[17];
				}
				
				return;
			case 4:
				ScoreController.confirmPending = true;
				return;
			}
		}
		else
		{
			switch (command.getCommandType())
			{
			case 2:
				// Back online also resets the shown table, so reopening a leaderboard starts from
				// the first table.
				ScoreController.state[13] = 0;
				ScoreController.state[19] = ScoreController.state[17];
				break;
			case 3:
				// On prompt pages Cancel is passed to the host screen's text editor.
				if (ScoreController.state[18] == -4 || ScoreController.state[18] == -5)
				{
					ScoreController.screen.commandSelected(command);
					break;
				}
				
				// Cancelling only flags the thread. run() checks the flag under the lock before
				// reading a reply and then ends its chain.
				if (ScoreController.worker != null)
				{
					ScoreController.cancelled = true;
					ScoreController.worker = null;
				}
				
				ScoreController.state[19] = ScoreController.state[17];
				break;
			case 4:
				ScoreController.confirmPending = true;
				break;
			}
			
			ScoreController.refreshAllowed = true;
		}
	}
	
	/**
	 * Runs when the screens are opened. Slot 12 of RecordStorage set to 1 opens the browsing view,
	 * and the slot is reset so the next activation takes the other path. Otherwise online mode
	 * submits at once: without an account it shows message 179, which leads to the account choice;
	 * with one it starts a report, which chains into fetching leaderboards.
	 */
	public final void onActivate()
	{
		if (this.localMode)
		{
			if (RecordStorage.getIntSlot(12) == 1)
			{
				ScoreController.showRank = false;
				ScoreController.state[19] = 45;
				RecordStorage.setIntSlot(12, 0);
			}
		}
		else if (RecordStorage.getIntSlot(12) == 1)
		{
			ScoreController.state[16] = 5;
			ScoreController.state[19] = -1;
			RecordStorage.setIntSlot(12, 0);
			ScoreController.refreshAllowed = true;
		}
		else
		{
			if (ScoreController.texts[3].equals(""))
			{
				ScoreController.accountCreated = false;
				ScoreController.texts[11] = ResourceLoader.getString(179);
				ScoreController.state[19] = 8;
				ScoreController.state[15] = -2;
			}
			else
			{
				ScoreController.state[9] = 3;
				this.startRequest();
			}
			
			ScoreController.refreshAllowed = true;
		}
	}
	
	/**
	 * Fire or the 5 key confirms, and other keys go to the host screen. In device-only mode fire
	 * confirms only on the table list 45; it is passed on to the editor on the name page 46 and
	 * ignored on other pages. Online, fire is passed on only on prompt pages.
	 */
	public final void keyPressed(final int keyCode, final int gameAction)
	{
		if (this.localMode)
		{
			if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE)
			{
				ScoreController.screen.keyPressed(keyCode, gameAction);
			}
			else if (ScoreController.state[18] == 46)
			{
				ScoreController.screen.keyPressed(keyCode, gameAction);
			}
			else if (ScoreController.state[18] == 45)
			{
				ScoreController.confirmPending = true;
			}
		}
		else if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && ScoreController.state[18] != -4 && ScoreController.state[18] != -5)
		{
			ScoreController.confirmPending = true;
		}
		else
		{
			ScoreController.screen.keyPressed(keyCode, gameAction);
		}
	}
	
	public final void keyReleased(final int keyCode, final int gameAction)
	{
	}
	
	/**
	 * The action must already be in state[9]. Each call starts a new thread running run() on this
	 * object.
	 */
	private void startRequest()
	{
		ScoreController.worker = new Thread(this);
		ScoreController.worker.start();
	}
	
	/**
	 * Builds the JSON text sent with a report, holding only row 0, the best entry, of each column.
	 * Example for one table of one column whose best is 120:
	 * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]}]}}. Further tables and
	 * columns are joined by commas.
	 */
	private String buildScoreJson()
	{
		final StringBuffer buffer = new StringBuffer("{");
		for (int table = 0; table < ScoreController.state[0]; ++table)
		{
			if (table > 0)
			{
				buffer.append(",");
			}
			
			buffer.append(new StringBuffer().append("\"T-").append(table).append("\":{").append("\"key\":\"T-").append(table).append("-C-0\",").append("\"order\":\"d\",").append("\"table\":[").toString());
			for (int column = 0; column < ScoreController.state[1]; ++column)
			{
				if (column > 0)
				{
					buffer.append(",");
				}
				
				buffer.append(new StringBuffer().append("{\"T-").append(table).append("-C-").append(column).append("\":[").append(ScoreController.scores[table][0][column]).append("]}").toString());
			}
			
			buffer.append("]}");
		}
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * Performs the queued service actions one after another until state[9] returns to 0. Each is a
	 * POST whose binary body, written with DataOutputStream, starts with the game id, carrier and
	 * MIDlet version and then the action's own fields. A zero status may queue the next action:
	 * login-type actions 2, 5 and 6 lead to a report (3), and a report leads to a fetch (4).
	 * Account creation or a fetch ends the chain.
	 */
	public final void run()
	{
		HttpConnection connection = null;
		DataInputStream input = null;
		ScoreController.texts[10] = null;
		// Resetting the flag here lets a new request run after an earlier one was cancelled.
		ScoreController.cancelled = false;
		ScoreController.state[19] = 3;
		ScoreController.canvas.setActive(false);
		while (ScoreController.state[9] != 0)
		{
			try
			{
				connection = (HttpConnection)Connector.open(new StringBuffer().append(ScoreController.SERVICE_URL).append(ScoreController.ACTIONS[ScoreController.state[9]]).toString());
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setRequestProperty("Accept-Language", ResourceLoader.getString(200));
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				final DataOutputStream request = new DataOutputStream(body);
				request.writeUTF(ScoreController.texts[12]);
				request.writeUTF(ScoreController.texts[6]);
				request.writeUTF(ScoreController.midlet.getAppProperty("MIDlet-Version"));
				switch (ScoreController.state[9])
				{
				case 2:
					request.writeUTF(ScoreController.texts[1]);
					request.writeUTF(ScoreController.texts[4]);
					request.writeUTF(ScoreController.texts[5]);
					break;
				case 1:
				case 5:
					request.writeUTF(ScoreController.texts[1]);
					request.writeUTF(ScoreController.texts[2]);
					request.writeUTF(ResourceLoader.getString(200));
					request.writeUTF(ScoreController.texts[7]);
					request.writeUTF(ScoreController.texts[5]);
					request.writeUTF(ScoreController.texts[13]);
					break;
				case 3:
					request.writeUTF(ScoreController.texts[3]);
					// Report: the identifier, then the three counters and the best-score JSON.
					request.writeInt(ScoreController.state[6]);
					request.writeInt(ScoreController.state[7]);
					request.writeInt(ScoreController.state[8]);
					request.writeUTF(this.buildScoreJson());
					break;
				case 4:
					// Leaderboard fetch: the identifier, the constants 5 and 1, then the first and
					// last table index from state[21] and state[22].
					request.writeUTF(ScoreController.texts[3]);
					request.writeInt(5);
					request.writeInt(1);
					request.writeInt(ScoreController.state[21]);
					request.writeInt(ScoreController.state[22]);
					break;
				}
				try
				{
					// Closing the data stream flushes it, so the byte array holds the whole body
					// before its length is taken.
					request.close();
				}
				catch (IOException ex)
				{}
				// The body is fully built first, so its length can be sent as a header before any
				// body bytes are written.
				connection.setRequestProperty("Content-Length", String.valueOf(body.toByteArray().length));
				final DataOutputStream output = connection.openDataOutputStream();
				output.write(body.toByteArray());
				try
				{
					body.close();
				}
				catch (IOException ex)
				{}
				try
				{
					output.close();
				}
				catch (IOException ex)
				{}
				input = connection.openDataInputStream();
				// The lock keeps update() from building a page while reply fields are being
				// stored, and makes the cancel check and the reads one step.
				synchronized (this)
				{
					if (!ScoreController.cancelled)
					{
						// The first int of every reply is a status. 0 means success, and the rest
						// of the reply depends on the action.
						ScoreController.state[12] = input.readInt();
						if (ScoreController.state[12] == 0)
						{
							switch (ScoreController.state[9])
							{
							// Account created: the player still has to log in, so the chain ends
							// with message 177 naming the player.
							case 1:
								this.saveRecords();
								ScoreController.accountCreated = true;
								ScoreController.state[15] = -1;
								ScoreController.state[19] = 8;
								ScoreController.texts[11] = ResourceLoader.getFormattedString(177, new String[] { ScoreController.texts[1] });
								ScoreController.state[9] = 0;
								break;
							case 2:
							case 5:
							case 6:
								// Login-type success stores the returned identifier and sets
								// state[6] to 1 before reporting.
								ScoreController.state[6] = 1;
								ScoreController.texts[3] = input.readUTF();
								this.saveRecords();
								ScoreController.state[9] = 3;
								break;
							case 3:
								// A successful report clears the accumulated total and game count
								// and advances state[6], so the same results are not sent again.
								ScoreController.state[7] = 0;
								ScoreController.state[8] = 0;
								++ScoreController.state[6];
								this.saveRecords();
								ScoreController.state[9] = 4;
								break;
							case 4:
								ScoreController.texts[0] = input.readUTF();
								ScoreController.state[5] = input.readInt();
								ScoreController.state[4] = input.readInt();
								ScoreController.state[2] = input.readInt();
								ScoreController.state[3] = input.readInt();
								int table = 0;
								// Reply tables are read while a true boolean precedes each one.
								// Each table gives its row and column counts, then two header
								// numbers read into slots 3 and 2 in that order, then rows of
								// strings. The array has one table slot beyond state[0] for the
								// overall entry and two columns beyond state[1] for position and
								// name.
								ScoreController.leaderboard = new String[ScoreController.state[0] + 1][6][ScoreController.state[1] + 2];
								while (input.readBoolean())
								{
									ScoreController.leaderboardInfo[table][0] = input.readInt();
									ScoreController.leaderboardInfo[table][1] = input.readInt();
									ScoreController.leaderboardInfo[table][3] = input.readInt();
									ScoreController.leaderboardInfo[table][2] = input.readInt();
									for (int row = 0; row < ScoreController.leaderboardInfo[table][0]; ++row)
									{
										for (int column = 0; column < ScoreController.leaderboardInfo[table][1]; ++column)
										{
											ScoreController.leaderboard[table][row][column] = input.readUTF();
										}
									}
									++table;
								}
								this.saveRecords();
								// Switching off showLocal makes the table list offer the overall
								// and summary entries as well.
								ScoreController.showLocal = false;
								ScoreController.state[19] = -3;
								ScoreController.state[9] = 0;
								break;
							default:
								ScoreController.state[9] = 0;
								break;
							}
						}
						else
						{
							// A non-zero status carries an error text, which is shown on the error
							// page 7.
							ScoreController.texts[10] = input.readUTF();
							ScoreController.state[19] = 7;
							ScoreController.texts[11] = ScoreController.texts[10];
							ScoreController.state[9] = 0;
						}
					}
					else
					{
						ScoreController.state[9] = 0;
					}
				}
			}
			catch (Exception ex)
			{
				synchronized (this)
				{
					// Failure path: when the last status read, possibly by an earlier action in
					// this chain, was 100 or 200, the stored identifier and texts[4] are wiped and
					// saved. The next activation then asks for an account again.
					if (!ScoreController.cancelled && (ScoreController.state[12] == 100 || ScoreController.state[12] == 200))
					{
						ScoreController.texts[3] = "";
						ScoreController.texts[4] = "";
						this.saveRecords();
					}
					ScoreController.state[19] = 7;
					ScoreController.texts[11] = ScoreController.texts[10];
				}
				ScoreController.state[9] = 0;
			}
			// Closing is attempted whatever happened; a stream that was never opened throws and
			// the exception is ignored.
			try
			{
				input.close();
			}
			catch (Exception ex)
			{}
			input = null;
			try
			{
				connection.close();
			}
			catch (Exception ex)
			{}
			connection = null;
		}
		// Restores input, allows the result page to be built, scrolls to the top and clears the
		// worker reference.
		ScoreController.canvas.setActive(true);
		ScoreController.refreshAllowed = true;
		TextPanel.scroll(0);
		ScoreController.worker = null;
		System.gc();
		return;
	}
	
	/**
	 * Sets the request strings and sizes the score arrays from the label table. Each labelIds row
	 * is a table, with entry 0 the title string id and the rest column label ids; for example,
	 * rows of length 3 give two columns per table. Saved data then overwrite the defaults if the
	 * record exists.
	 */
	private void initOnline()
	{
		ScoreController.texts[0] = "";
		ScoreController.texts[11] = "";
		ScoreController.texts[3] = "";
		ScoreController.texts[1] = "";
		ScoreController.texts[12] = "YOUR_GAME_ID";
		ScoreController.texts[13] = "yes";
		ScoreController.texts[5] = String.valueOf(RecordStorage.gameTitle);
		ScoreController.texts[6] = String.valueOf(RecordStorage.carrier);
		ScoreController.texts[7] = new StringBuffer().append(ResourceLoader.getString(200)).append("-").append(ResourceLoader.getString(201)).toString();
		ScoreController.labelIds = ScoreController.midlet.getLabelIds();
		ScoreController.state[0] = ScoreController.labelIds.length;
		ScoreController.state[1] = ScoreController.labelIds[0].length - 1;
		// Six rows give submitScore room to shift the fifth entry down.
		ScoreController.scores = new int[ScoreController.state[0]][6][ScoreController.state[1]];
		ScoreController.leaderboardInfo = new int[ScoreController.state[0] + 1][4];
		// The fetch covers every table, from index 0 to the last.
		ScoreController.state[21] = 0;
		ScoreController.state[22] = ScoreController.state[0] - 1;
		this.loadRecords();
	}
	
	/**
	 * Builds the online screen named by state[19], setting its soft keys and the Back target in
	 * state[17], then records it as current in state[18]. Negative states are lists or prompts
	 * handled by the host screen. Positive states are text pages with title titleId and body
	 * texts[11]. States 1 and 2 only set an exit result for applyPending.
	 */
	private void buildScreen() {

		// Old soft keys are removed before new ones are made, so commands from the previous page
		// do not linger.
		if (ScoreController.commands != null)
		{
			for (int i = 0; i < ScoreController.commands.length; ++i)
			{
				ScoreController.canvas.clearSoftKey(ScoreController.commands[i]);
			}
		}
		ScoreController.commands = null;
		int titleId = 0;
		int count = 0;
		switch (ScoreController.state[19])
		{
		case 1:
			ScoreController.state[20] = 1;
			break;
		case 2:
			ScoreController.state[20] = 2;
			break;
		case -2:
		{
			count = 2;
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(6), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			TextPanel.openList(count, null, ResourceLoader.getString(162), 0, 0, 0, -1, -1, null);
			TextPanel.setItem(0, null, ResourceLoader.getString(180), 0);
			TextPanel.setItem(1, null, ResourceLoader.getString(181), 0);
			ScoreController.screen.enter(0, count, ScoreController.commands);
			// RecordStorage.value is seeded here (with 0), and handleResult later reads the chosen
			// index from it.
			RecordStorage.value = 0;
			ScoreController.state[17] = -1;
			break;
		}
		case -3:
		{
			// Online data add two entries after the tables: the overall leaderboard and the
			// account summary. For example, 3 tables give 5 items.
			count = (ScoreController.showLocal ? ScoreController.state[0] : (ScoreController.state[0] + 2));
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(6), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			TextPanel.openList(count, null, ResourceLoader.getString(162), 0, 0, 0, -1, -1, RecordStorage.currentRecord);
			for (int i = 0; i < ScoreController.state[0]; ++i)
			{
				TextPanel.setItem(i, null, ResourceLoader.getString(ScoreController.labelIds[i][0]), 0);
			}
			if (!ScoreController.showLocal)
			{
				TextPanel.setItem(ScoreController.state[0], null, ResourceLoader.getString(189), 0);
				TextPanel.setItem(ScoreController.state[0] + 1, null, ResourceLoader.getString(190), 0);
			}
			ScoreController.screen.enter(0, count, ScoreController.commands);
			RecordStorage.value = ScoreController.state[13];
			ScoreController.state[17] = -1;
			break;
		}
		case -1:
		{
			// Without an account the menu has three items, and index count-1 = 2 is set twice, so
			// the last item replaces the entry showing the player name. With an account the menu
			// has four items.
			count = (ScoreController.texts[3].equals("") ? 3 : 4);
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(6), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			TextPanel.openList(count, null, ResourceLoader.getString(162), 0, 0, 0, -1, -1, RecordStorage.currentRecord);
			TextPanel.setItem(0, null, ResourceLoader.getString(163), 0);
			TextPanel.setItem(1, null, ResourceLoader.getString(165), 0);
			TextPanel.setItem(2, null, new StringBuffer().append(ResourceLoader.getString(168)).append(" (").append(ScoreController.texts[1]).append(")").toString(), 0);
			TextPanel.setItem(count - 1, null, ResourceLoader.getString(166), 0);
			ScoreController.screen.enter(0, count, ScoreController.commands);
			RecordStorage.value = 0;
			ScoreController.state[17] = 2;
			break;
		}
		case 3:
		{
			titleId = 169;
			ScoreController.texts[11] = ResourceLoader.getString(170);
			ScoreController.state[17] = -1;
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(10), Command.CANCEL, 1) };
			break;
		}
		case 4:
		{
			titleId = this.getTitleId();
			ScoreController.texts[11] = this.buildLeaderboardText();
			// Next (191) is offered when there is another view to cycle to, and Back then returns
			// to the table list -3.
			if (ScoreController.state[0] > 1 || !ScoreController.showLocal)
			{
				ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(191), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
				ScoreController.state[17] = -3;
				break;
			}
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			ScoreController.state[17] = -1;
			break;
		}
		case 5:
		{
			titleId = 187;
			ScoreController.state[17] = -1;
			ScoreController.texts[11] = ResourceLoader.getString(188);
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(7), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			break;
		}
		case 6:
		{
			titleId = 166;
			ScoreController.texts[11] = ResourceLoader.getFormattedString(167, new String[] { ResourceLoader.getString(0) });
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			ScoreController.state[17] = -1;
			break;
		}
		case 7:
		{
			titleId = 171;
			// The body is the generic failure text 172, followed by the server's message when
			// there is one.
			if (ScoreController.texts[11] == null)
			{
				ScoreController.texts[11] = "";
			}
			if (ScoreController.texts[11].equals(""))
			{
				ScoreController.texts[11] = ResourceLoader.getString(172);
			}
			else
			{
				// \\n in these literals is a backslash and the letter n, the two-character marker
				// every built text here uses between lines.
				ScoreController.texts[11] = new StringBuffer().append(ResourceLoader.getString(172)).append("\\n\\n").append(ScoreController.texts[11]).toString();
			}
			ScoreController.state[17] = -1;
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			break;
		}
		case 8:
			titleId = 178;
			ScoreController.state[17] = 2;
			// After a successful creation only OK is offered, and it leads on to state[15].
			if (ScoreController.accountCreated)
			{
				ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(7), Command.OK, 1) };
			}
			else
			{
				ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(7), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			}
			break;
		case -4:
		{
			TextPanel.openPage(null, ResourceLoader.getString(ScoreController.state[14]), 0, 0, 0, -1, -1, null);
			ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(7), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
			// Name prompts 173 and 174 start from the stored player name, prompt 196 starts from
			// string 195 plus the phone prefix, and others start empty.
			if (ScoreController.state[14] == 173 || ScoreController.state[14] == 174)
			{
				RecordStorage.setStringSlot(0, ScoreController.texts[1]);
				ScoreController.screen.enter(3, 0, ScoreController.commands);
			}
			else if (ScoreController.state[14] == 196)
			{
				RecordStorage.setStringSlot(0, new StringBuffer().append(ResourceLoader.getString(195)).append(RecordStorage.phonePrefix == null ? "" : RecordStorage.phonePrefix).toString());
				ScoreController.screen.enter(3, 1, ScoreController.commands);
			}
			else
			{
				RecordStorage.setStringSlot(0, "");
				ScoreController.screen.enter(3, 1, ScoreController.commands);
			}
			ScoreController.state[17] = -1;
			break;
		}
		}
		// Lists and prompts were opened above; text pages are opened here with the body prepared
		// in texts[11]. State 2 opens nothing, since it only leaves.
		if (ScoreController.state[19] < 0)
		{
			TextPanel.scroll(0);
		}
		else if (ScoreController.state[19] != 2)
		{
			ScoreController.screen.enter(1, 1, ScoreController.commands);
			TextPanel.openPage(null, ResourceLoader.getString(titleId), 0, 0, 0, -1, -1, null);
			TextPanel.setText(ScoreController.texts[11]);
		}
		// Clearing the body and refreshAllowed keeps the same page from being rebuilt until the
		// next event.
		ScoreController.texts[11] = "";
		ScoreController.state[18] = ScoreController.state[19];
		ScoreController.refreshAllowed = false;
	}
	
	/**
	 * Acts on OK for the current online screen, using the chosen list index in
	 * RecordStorage.value. It either requests the next screen through state[19] or queues a
	 * request and starts the worker.
	 */
	private void handleResult()
	{
		final int selected = RecordStorage.value;
		switch (ScoreController.state[18])
		{
		case 8:
			ScoreController.state[19] = ScoreController.state[15];
			break;
		case -1:
			// Menu: index 0 shows device scores, 1 submits or asks to create an account, 2 asks to
			// log out when there is an account, and the last item opens the info page 6.
			if (selected == 0)
			{
				ScoreController.showLocal = true;
				if (ScoreController.state[0] > 1)
				{
					ScoreController.state[19] = -3;
				}
				else
				{
					ScoreController.state[19] = 4;
				}
			}
			else if (selected == 1)
			{
				if (ScoreController.texts[3].equals(""))
				{
					ScoreController.accountCreated = false;
					ScoreController.texts[11] = ResourceLoader.getString(179);
					ScoreController.state[19] = 8;
					ScoreController.state[15] = -2;
				}
				else
				{
					ScoreController.state[9] = 3;
					this.startRequest();
				}
			}
			else if (selected == 2 && !ScoreController.texts[3].equals(""))
			{
				ScoreController.state[19] = 5;
			}
			else
			{
				ScoreController.state[19] = 6;
			}
			break;
		case -4:
			// The prompts form two chains. Log in runs 173 (name), then 175 (texts[4]), then
			// action 2. Create runs 174 (name), then 196 (texts[2]), then action 1.
			switch (ScoreController.state[14])
			{
			case 196:
				ScoreController.texts[2] = RecordStorage.getStringSlot(0);
				ScoreController.state[9] = 1;
				this.startRequest();
				break;
			case 174:
				ScoreController.texts[1] = RecordStorage.getStringSlot(0);
				ScoreController.state[19] = -4;
				ScoreController.state[14] = 196;
				break;
			case 175:
				ScoreController.texts[4] = RecordStorage.getStringSlot(0);
				ScoreController.state[9] = 2;
				this.startRequest();
				break;
			case 173:
				ScoreController.texts[1] = RecordStorage.getStringSlot(0);
				ScoreController.state[19] = -4;
				ScoreController.state[14] = 175;
				break;
			}
			break;
		case 4:
			// Next cycles the shown table. The device view wraps after state[0] tables, while the
			// online view also passes the overall and summary entries. Example with three tables:
			// online 0,1,2,3,4,0 and device view 0,1,2,0.
			++ScoreController.state[13];
			if ((ScoreController.state[13] >= ScoreController.state[0] && ScoreController.showLocal) || ScoreController.state[13] >= ScoreController.state[0] + 2)
			{
				ScoreController.state[13] = 0;
			}
			ScoreController.state[19] = 4;
			break;
		case -3:
			ScoreController.state[19] = 4;
			ScoreController.state[13] = selected;
			break;
		case 5:
			// Confirming log-out clears the identifier and texts[4], saves, and returns to the
			// menu.
			ScoreController.state[6] = 0;
			ScoreController.texts[3] = (ScoreController.texts[4] = "");
			this.saveRecords();
			ScoreController.state[19] = -1;
			break;
		case -2:
			// Account choice: index 1 leads to the log-in prompts through message 185. Index 0
			// first wipes the stored account data, then leads to the creation prompts through
			// message 197.
			if (selected == 1)
			{
				ScoreController.state[19] = 8;
				ScoreController.texts[11] = ResourceLoader.getString(185);
				ScoreController.state[15] = -4;
				ScoreController.state[14] = 173;
			}
			else
			{
				ScoreController.state[6] = 0;
				ScoreController.texts[3] = (ScoreController.texts[4] = (ScoreController.texts[2] = ""));
				this.saveRecords();
				ScoreController.state[19] = 8;
				ScoreController.texts[11] = ResourceLoader.getString(197);
				ScoreController.state[15] = -4;
				ScoreController.state[14] = 174;
			}
			break;
		}
		ScoreController.refreshAllowed = true;
	}
	
	/**
	 * Title for the shown view: the table's title id, 189 for the overall entry at index state[0],
	 * and 190 for the summary after it.
	 */
	private int getTitleId()
	{
		if (ScoreController.state[13] < ScoreController.state[0])
		{
			return ScoreController.labelIds[ScoreController.state[13]][0];
		}
		if (ScoreController.state[13] == ScoreController.state[0])
		{
			return 189;
		}
		return 190;
	}
	
	/**
	 * Builds the page 4 body for the view chosen by showLocal and state[13]: the stored five best
	 * rows, one table of the last reply, the overall reply table, or the account summary. Online
	 * rows are written as position, name and values. A value that parses as an integer is
	 * formatted by the midlet; anything else is shown as received.
	 */
	private String buildLeaderboardText()
	{
		final StringBuffer buffer = new StringBuffer("");
		if (ScoreController.showLocal)
		{
			for (int row = 0; row < 5; ++row)
			{
				buffer.append(row + 1);
				buffer.append(". ");
				for (int column = 0; column < ScoreController.state[1]; ++column)
				{
					buffer.append(" ");
					buffer.append(ScoreController.midlet.formatScore(ScoreController.state[13], column, ScoreController.scores[ScoreController.state[13]][row][column]));
					buffer.append(" ");
				}
				buffer.append("\\n");
			}
			// A legend of column names (192) is added only when a table has more than one column.
			if (ScoreController.state[1] > 1)
			{
				buffer.append("\\n");
				buffer.append(ResourceLoader.getString(192));
				buffer.append("\\n");
				for (int column = 1; column <= ScoreController.state[1]; ++column)
				{
					buffer.append("  ");
					buffer.append(ResourceLoader.getString(ScoreController.labelIds[ScoreController.state[13]][column]));
				}
			}
			buffer.append("\\n\\n");
			buffer.append(ResourceLoader.getString(182));
			buffer.append(": ");
			buffer.append(ScoreController.state[8]);
		}
		else if (ScoreController.state[13] < ScoreController.state[0])
		{
			for (int row = 0; row < ScoreController.leaderboardInfo[ScoreController.state[13]][0]; ++row)
			{
				buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][0]);
				buffer.append(". ");
				buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][1]);
				buffer.append(": ");
				for (int column = 2; column < ScoreController.leaderboardInfo[ScoreController.state[13]][1]; ++column)
				{
					try
					{
						final int value = Integer.parseInt(ScoreController.leaderboard[ScoreController.state[13]][row][column]);
						buffer.append(ScoreController.midlet.formatScore(ScoreController.state[13], column, value));
					}
					catch (NumberFormatException ex)
					{
						buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][column]);
					}
				}
				buffer.append("\\n");
			}
			if (ScoreController.state[1] > 1)
			{
				buffer.append(ResourceLoader.getString(192));
				buffer.append("\\n");
				for (int column = 1; column <= ScoreController.state[1]; ++column)
				{
					buffer.append("  ");
					buffer.append(ResourceLoader.getString(ScoreController.labelIds[ScoreController.state[13]][column]));
				}
			}
			buffer.append("\\n\\n");
			// The table's two header numbers are filled into string 186, followed by the footer
			// text from the reply.
			buffer.append(ResourceLoader.getFormattedString(186, new String[] { String.valueOf(ScoreController.leaderboardInfo[ScoreController.state[13]][2]), String.valueOf(ScoreController.leaderboardInfo[ScoreController.state[13]][3]) }));
			buffer.append("\\n\\n");
			buffer.append(ScoreController.texts[0]);
		}
		else if (ScoreController.state[13] == ScoreController.state[0])
		{
			for (int row = 0; row < ScoreController.leaderboardInfo[ScoreController.state[13]][0]; ++row)
			{
				buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][0]);
				buffer.append(". ");
				buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][1]);
				buffer.append(": ");
				for (int column = 2; column < ScoreController.leaderboardInfo[ScoreController.state[13]][1]; ++column)
				{
					try
					{
						final int value = Integer.parseInt(ScoreController.leaderboard[ScoreController.state[13]][row][column]);
						buffer.append(ScoreController.midlet.formatScore(ScoreController.state[13], column, value));
					}
					catch (NumberFormatException ex2)
					{
						buffer.append(ScoreController.leaderboard[ScoreController.state[13]][row][column]);
					}
				}
				buffer.append("\\n");
			}
			buffer.append("\\n");
			buffer.append(ResourceLoader.getFormattedString(186, new String[] { String.valueOf(ScoreController.leaderboardInfo[ScoreController.state[0]][2]), String.valueOf(ScoreController.leaderboardInfo[ScoreController.state[0]][3]) }));
			buffer.append("\\n\\n");
			buffer.append(ScoreController.texts[0]);
		}
		else
		{
			// Summary: the player name, then state[5] and state[4] from the reply under labels 183
			// and 184.
			buffer.append(ResourceLoader.getString(193));
			buffer.append(": ");
			buffer.append(ScoreController.texts[1]);
			buffer.append("\\n\\n");
			buffer.append(ResourceLoader.getString(0));
			buffer.append(" ");
			buffer.append(ResourceLoader.getString(183));
			buffer.append(": ");
			buffer.append(ScoreController.state[5]);
			buffer.append("\\n");
			buffer.append(ResourceLoader.getString(184));
			buffer.append(": ");
			buffer.append(ScoreController.state[4]);
			buffer.append("\\n\\n");
			buffer.append(ScoreController.texts[0]);
		}
		return buffer.toString();
	}
	
	/**
	 * Device-only setup that sizes the arrays from the label table, with at least one column even
	 * when rows hold only a title. If the record "ml" exists it is loaded; otherwise every name is
	 * set empty and every score zero, and the record is written so later loads find it. Failures
	 * are ignored, leaving the arrays as built.
	 */
	private void initLocal()
	{
		this.labelIds = ScoreController.midlet.getLabelIds();
		ScoreController.localNames = new String[ScoreController.labelIds.length][6];
		int columns;
		if ((columns = this.labelIds[0].length - 1) == 0)
		{
			columns = 1;
		}
		this.pendingScore = new int[columns];
		this.scores = new int[ScoreController.labelIds.length][6][columns];
		try
		{
			final DataInputStream input;
			if ((input = RecordStorage.openRecordInput("ml")) != null)
			{
				// The probe stream is closed before loadRecords opens the record again.
				input.close();
				RecordStorage.closeStreams();
				this.loadRecords();
			}
			else
			{
				RecordStorage.closeStreams();
				ScoreController.texts[1] = "";
				for (int table = 0; table < this.scores.length; ++table)
				{
					for (int row = 0; row < this.scores[table].length; ++row)
					{
						ScoreController.localNames[table][row] = "";
						for (int column = 0; column < this.scores[table][row].length; ++column)
						{
							this.scores[table][row][column] = 0;
						}
					}
				}
				this.saveRecords();
			}
		}
		catch (Exception ex)
		{}
	}
	
	/**
	 * Device-only counterpart of buildScreen: 45 lists the tables, 46 asks for a name, 42 and 44
	 * show one table's five best rows, and 1 or 2 set an exit result. Back from a table page
	 * returns to the list when there are several tables, otherwise to 2.
	 */
	private void updateScreen() {
        if (ScoreController.commands != null)
        {
            for (int i = 0; i < ScoreController.commands.length; ++i)
            {
                ScoreController.canvas.clearSoftKey(ScoreController.commands[i]);
            }
            ScoreController.commands = null;
        }
        if (ScoreController.state[19] == 45)
        {
            if (ScoreController.labelIds.length != 1)
            {
                final int count = ScoreController.labelIds.length;
                TextPanel.openList(count, null, ResourceLoader.getString(215), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < count; ++i)
                {
                    TextPanel.setItem(i, null, ResourceLoader.getString(ScoreController.labelIds[i][0]), 0);
                }
                ScoreController.state[17] = 2;
                ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(6), Command.OK, 1), new Command(ResourceLoader.getString(9), Command.BACK, 1) };
                ScoreController.screen.enter(0, count, ScoreController.commands);
            }
            else
            {
                // With a single table the list is skipped: table 0 is chosen and the page is built
                // at once by the recursive call, which also records 42 as current.
                ScoreController.state[13] = 0;
                ScoreController.state[19] = 42;
                updateScreen();
            }
        }
        else if (ScoreController.state[19] == 46)
        {
            TextPanel.openPage(null, ResourceLoader.getString(217), 0, 0, 0, -1, -1, null);
            RecordStorage.setStringSlot(0, ScoreController.texts[1]);
            ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(7), Command.OK, 1) };
            ScoreController.screen.enter(3, 0, ScoreController.commands);
        }
        else if (ScoreController.state[19] == 42)
        {
            ScoreController.state[17] = 2;
            TextPanel.openPage(null, ResourceLoader.getString(ScoreController.labelIds[ScoreController.state[13]][0]), 0, 0, 0, -1, -1, "");
            TextPanel.setText(this.buildLevelText());
            ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(9), Command.BACK, 1) };
            ScoreController.screen.enter(1, 1, ScoreController.commands);
        }
        else if (ScoreController.state[19] == 44)
        {
            ScoreController.state[17] = 2;
            TextPanel.openPage(null, ResourceLoader.getString(ScoreController.labelIds[ScoreController.state[13]][0]), 0, 0, 0, -1, -1, "");
            TextPanel.setText(this.buildLevelText());
            ScoreController.commands = new Command[] { new Command(ResourceLoader.getString(9), Command.BACK, 1) };
            ScoreController.screen.enter(1, 1, ScoreController.commands);
        }
        if (ScoreController.state[19] == 42)
        {
            if (ScoreController.labelIds.length != 1)
            {
                ScoreController.state[17] = 45;
            }
            else
            {
                ScoreController.state[17] = 2;
            }
        }
        if (ScoreController.state[19] == 2)
        {
            ScoreController.state[20] = 2;
        }
        if (ScoreController.state[19] == 1)
        {
            ScoreController.state[20] = 1;
        }
        // Recording the current page lets keyPressed, commandSelected and handleTransition tell
        // which page is open.
        ScoreController.state[18] = ScoreController.state[19];
    }

	/**
	 * Handles OK in device-only mode. On the name page the entered name is kept and the pending
	 * score inserted before page 44 is shown; on the table list the chosen index becomes the shown
	 * table.
	 */
	private void handleTransition()
	{
		final int selected = RecordStorage.value;
		switch (ScoreController.state[18])
		{
		case 46:
			ScoreController.state[19] = 44;
			ScoreController.texts[1] = RecordStorage.getStringSlot(0);
			this.insertLocalScore(ScoreController.pendingScore, ScoreController.texts[1]);
			break;
		case 45:
			ScoreController.state[13] = selected;
			ScoreController.state[19] = 42;
			break;
		}
	}
	
	/**
	 * Example: rank 3 fills string 210 with 3, while rank 6 fills 211 with 5. Column labels head
	 * the rows when the table has two or more columns, and rows are separated by the line marker,
	 * with none after the last.
	 */
	private String buildLevelText()
	{
		final StringBuffer buffer = new StringBuffer();
		if (ScoreController.rank <= 5 && ScoreController.showRank)
		{
			final String[] array = { String.valueOf(ScoreController.rank) };
			buffer.append(new StringBuffer().append(ResourceLoader.getFormattedString(210, array)).append("\\n").toString());
		}
		else if (ScoreController.showRank)
		{
			final String[] array2 = { "5" };
			buffer.append(new StringBuffer().append(ResourceLoader.getFormattedString(211, array2)).append("\\n").toString());
		}
		if (ScoreController.labelIds[ScoreController.state[13]].length > 2)
		{
			buffer.append("  ");
			for (int i = 1; i < ScoreController.labelIds[ScoreController.state[13]].length; ++i)
			{
				buffer.append(new StringBuffer().append(ResourceLoader.getString(ScoreController.labelIds[ScoreController.state[13]][i])).append("  ").toString());
			}
			buffer.append("\\n");
		}
		for (int row = 0; row < 5; ++row)
		{
			buffer.append(new StringBuffer().append(row + 1).append(".").toString());
			for (int column = 0; column < ScoreController.scores[ScoreController.state[13]][row].length; ++column)
			{
				buffer.append(new StringBuffer().append("  ").append(ScoreController.midlet.formatScore(ScoreController.state[13], column, ScoreController.scores[ScoreController.state[13]][row][column])).toString());
			}
			if (row < 4)
			{
				buffer.append("\\n");
			}
		}
		ScoreController.showRank = false;
		return buffer.toString();
	}
	
	/**
	 * Places values in the shown table by scanning from row 4 upward. Each row with a smaller
	 * column 0 moves down one and lowers rank, and the entry goes just below the first row it does
	 * not beat, or at row 0. Example: for rows 50,40,30,20,10 and value 35, rows 4, 3 and 2 move
	 * down, rank falls from 6 to 3, and row 2 takes the entry.
	 */
	private void insertLocalScore(final int[] values, final String name)
	{
		
		// A copy is stored, so later writes into pendingScore do not alter the saved row.
		final int[] entry = new int[values.length];
		for (int i = 0; i < values.length; ++i)
		{
			entry[i] = values[i];
		}
		int inserted = 0;
		for (int row = 4; row >= 0; --row)
		{
			if (values[0] > ScoreController.scores[ScoreController.state[13]][row][0] && inserted == 0)
			{
				ScoreController.scores[ScoreController.state[13]][row + 1] = ScoreController.scores[ScoreController.state[13]][row];
				ScoreController.localNames[ScoreController.state[13]][row + 1] = ScoreController.localNames[ScoreController.state[13]][row];
				--ScoreController.rank;
				if (row == 0)
				{
					ScoreController.scores[ScoreController.state[13]][row] = entry;
					ScoreController.localNames[ScoreController.state[13]][row] = name;
					inserted = 1;
				}
			}
			if (values[0] <= ScoreController.scores[ScoreController.state[13]][row][0] && inserted == 0)
			{
				ScoreController.scores[ScoreController.state[13]][row + 1] = entry;
				ScoreController.localNames[ScoreController.state[13]][row + 1] = name;
				inserted = 1;
			}
		}
		this.saveRecords();
	}
	
	/**
	 * Reads the record "ml" in exactly the order saveRecords writes it. The device-only layout is
	 * the player name, then per table five rows of a name and column ints. The online layout is
	 * counters state[6..8], player name and identifier, then per table six rows of column ints.
	 * Any failure, such as a missing record, is ignored and fields keep their values.
	 */
	private void loadRecords()
	{
		try
		{
			final DataInputStream input = RecordStorage.openRecordInput("ml");
			if (this.localMode)
			{
				ScoreController.texts[1] = input.readUTF();
				for (int table = 0; table < this.labelIds.length; ++table)
				{
					for (int row = 0; row < 5; ++row)
					{
						ScoreController.localNames[table][row] = input.readUTF();
						for (int column = 0; column < this.scores[table][row].length; ++column)
						{
							this.scores[table][row][column] = input.readInt();
						}
					}
				}
			}
			else
			{
				ScoreController.state[6] = input.readInt();
				ScoreController.state[7] = input.readInt();
				ScoreController.state[8] = input.readInt();
				ScoreController.texts[1] = input.readUTF();
				ScoreController.texts[3] = input.readUTF();
				for (int table = 0; table < ScoreController.state[0]; ++table)
				{
					for (int row = 0; row < this.scores[0].length; ++row)
					{
						for (int column = 0; column < ScoreController.state[1]; ++column)
						{
							this.scores[table][row][column] = input.readInt();
						}
					}
				}
			}
			input.close();
			RecordStorage.closeStreams();
		}
		catch (Exception ex)
		{}
	}
	
	/**
	 * Writes the record "ml". Its field order must stay in step with loadRecords, or saved data
	 * would be read into the wrong fields. Errors are silently ignored.
	 */
	private void saveRecords()
	{
		try
		{
			final DataOutputStream output = RecordStorage.openRecordOutput("ml");
			if (this.localMode)
			{
				output.writeUTF(ScoreController.texts[1]);
				for (int table = 0; table < this.labelIds.length; ++table)
				{
					for (int row = 0; row < 5; ++row)
					{
						output.writeUTF(ScoreController.localNames[table][row]);
						for (int column = 0; column < this.scores[table][row].length; ++column)
						{
							output.writeInt(this.scores[table][row][column]);
						}
					}
				}
			}
			else
			{
				output.writeInt(ScoreController.state[6]);
				output.writeInt(ScoreController.state[7]);
				output.writeInt(ScoreController.state[8]);
				output.writeUTF(ScoreController.texts[1]);
				output.writeUTF(ScoreController.texts[3]);
				for (int table = 0; table < ScoreController.state[0]; ++table)
				{
					for (int row = 0; row < this.scores[0].length; ++row)
					{
						for (int column = 0; column < ScoreController.state[1]; ++column)
						{
							output.writeInt(this.scores[table][row][column]);
						}
					}
				}
			}
			output.close();
			RecordStorage.closeStreams();
		}
		catch (Exception ex)
		{}
	}
}
