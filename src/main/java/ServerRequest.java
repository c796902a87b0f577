/*
 * Runs one request against the game's HTTP server on its own thread and writes the reply into
 * GameState. The constructor picks the URL from the request type: 0 week seed, 1 save score, 2
 * current rankings, 3 previous rankings, 4 publish score. When no GameState.code is set, it builds
 * a registration URL instead. run downloads the URL, and after a registration reply it stores and
 * persists the returned code, rebuilds the URL for the real request and downloads again. It then
 * parses the pipe- and newline-separated reply and finally starts a game with the week seed or
 * opens a result screen on the GameScreen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// class for sending data to the server
public final class ServerRequest
    extends Thread
{
    /**
     * URL of the next GET request; set by the constructor and replaced in run once registration
     * returns a code.
     */
    private String requestUrl;

    /**
     * A value from 0 to 4 that chooses the URL, how run parses the reply and which screen follows.
     */
    private int requestType;

    /**
     * Serves first as the 2048-byte read buffer and then holds the whole response body; run sets
     * it to null once processing ends.
     */
    private byte[] responseData;

    private final GameScreen game;

    private boolean cancelled;

    /**
     * Builds the URL at once, so it reflects the board, scores and week seed as they are when the
     * request is created rather than when the thread later runs.
     */
    public ServerRequest(GameScreen game, int requestType)
    {
        this.game = game;
        this.cancelled = false;
        this.responseData = null;

        this.requestType = requestType;

        game.ensureBuffers(false);
        // After ensureBuffers(false), each '?', space and NUL character in the array returned by
        // charsOf is replaced in place by '-'.
        for (int index = 0; index < GameScreen.charsOf(game).length; index++)
        {
            if (GameScreen.charsOf(game)[index] == '?' ||
                GameScreen.charsOf(game)[index] == ' ' ||
                GameScreen.charsOf(game)[index] == '\0')
            {
                GameScreen.charsOf(game)[index] = '-';
            }
        }

        // With a code set, the URL targets the requested action. Every URL starts with entry 7 of
        // GameScreen.labelsOf(game), which serves as the server base.
        if (GameState.code != null && GameState.code != "")
        {
            switch (requestType)
            {
            case 0:
                this.requestUrl = GameScreen.labelsOf(game)[7] + "get_seed.php?code=" + GameState.code;
                break;
            case 1:
                String partialGrid = "";
                String jokerIndex = "";
                // The 7x7 board is sent as 49 characters, with j going from 6 down to 0 and k from
                // 0 to 6, so counter = (6 - j) * 7 + k. For example, jokerCol 2 and
                // jokerRow 5 give joker 9. If no cell matches, the joker stays empty.
                for (int j = 7, counter = 0; --j >= 0; )
                {
                    for (int k = 0; k < 7; k++)
                    {
                        // Each board byte is appended as one character, so the grid string has 49
                        // characters before URL encoding.
                        partialGrid += (char)GameScreen.boardOf(game)[k][j];
                        if (this.game.jokerCol == k &&
                            this.game.jokerRow == j)
                        {
                            jokerIndex = "" + counter;
                        }
                        counter++;
                    }
                }
                // The grid and joker index are sent together with the first dictionary entry,
                // weekly score, word count, week seed and code; limit=10 is a fixed value.
                this.requestUrl = GameScreen.labelsOf(game)[7] + "save_score.php?dictionary=" +
                    new String(GameScreen.dictionaryOf(game)[0]) +
                    "&score=" + GameState.weeklyScore + "&grid=" + HTTP.urlEncode(partialGrid) + "&word=" + GameState.weeklyWords +
                    "&seed=" + GameScreen.weekSeedOf(game) + "&code=" + GameState.code + "&limit=10" + "&joker=" + jokerIndex;
                break;
            case 2:
                // Cases 2 and 3 differ only in prev=false or prev=true, and run fills different
                // ranking slots for each.
                this.requestUrl = GameScreen.labelsOf(game)[7] + "get_data.php?dictionary=" + new String(GameScreen.dictionaryOf(game)[0]) + "&code=" +
                    GameState.code + "&prev=false" + "&limit=10";
                break;
            case 3:
                this.requestUrl = GameScreen.labelsOf(game)[7] + "get_data.php?dictionary=" + new String(GameScreen.dictionaryOf(game)[0]) + "&code=" +
                    GameState.code + "&prev=true" + "&limit=10";
                break;
            case 4:
                // Text 82 is a template: <xxx> becomes the weekly score, <yyy> the word count and
                // <zzz> the week seed. For example, score 120, 9 words and seed 37 put 120, 9 and
                // 37 in those places, and the result is URL-encoded before it is appended.
                String msg = game.textFor(82);
                msg = GameScreen.replaceAll(msg, "<xxx>", "" + GameState.weeklyScore);
                msg = GameScreen.replaceAll(msg, "<yyy>", "" + GameState.weeklyWords);
                msg = GameScreen.replaceAll(msg, "<zzz>", "" + GameScreen.weekSeedOf(game));
                msg = HTTP.urlEncode(msg);
                this.requestUrl = GameScreen.labelsOf(game)[7] + "publish_score.php?code=" + GameState.code + "&message=" + msg;
                break;
            }
        }
        else
        {
            // Without a code, every request type first registers with the pin; run swaps in the
            // real URL once the server returns a code.
            this.requestUrl = GameScreen.labelsOf(game)[7] + "register.php?pin=" + GameScreen.pinOf(game);
        }

        System.out.println("AZA request " + this.requestUrl);
    }

    // splits a string at each occurrence of the (single character) token;
    // the pieces are returned in order in the vector
    private static Vector splitString(String inputString, String token)
    {
        // For example, "ok|42" gives ["ok", "42"] and "a||" gives ["a", "", ""]. A string without
        // the token gives a one-element vector holding the whole string, and an empty string gives
        // [""].
        Vector vector = new Vector();
        for (int tokenIndex; (tokenIndex = inputString.indexOf(token)) != -1; inputString = inputString.substring(tokenIndex + 1))
            vector.addElement(inputString.substring(0, tokenIndex));
        vector.addElement(inputString);
        return vector;
    }

    /**
     * Sends requestUrl and returns the whole response body. It returns null after opening screen
     * 22 when the status is not HTTP 200 or when anything is thrown.
     */
    private byte[] download()
    {
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream os = null;

        try
        {
            httpConnection = (HttpConnection)Connector.open(this.requestUrl);

            httpConnection.setRequestMethod(HttpConnection.GET);

            os = httpConnection.openDataOutputStream();
            // The GameState.weeklyBoard bytes are written as the request body before the response code
            // is read, which is when the request is sent.
            os.write(GameState.weeklyBoard);

            int responseCode = httpConnection.getResponseCode();
            // Any status other than 200 opens screen 22 and yields null, which makes run stop.
            if (responseCode != HttpConnection.HTTP_OK)
            {
                game.openScreen(22);
                return null;
            }
            else
            {
                inputStream = httpConnection.openInputStream();
                int ch;
                baos = new ByteArrayOutputStream();
                this.responseData = new byte[2048];
                // Reads chunks of up to 2048 bytes until the end of the stream. baos grows to hold
                // the whole body, which then replaces the chunk buffer.
                while ((ch = inputStream.read(this.responseData)) != -1)
                {
                    baos.write(this.responseData, 0, ch);
                }
                this.responseData = baos.toByteArray();
            }
        }
        catch (Throwable t)
        {
            game.openScreen(22);
            return null;
        }
        finally
        {
            // The finally block also runs on both early returns, closing whichever stream and
            // connection were opened; errors from close are ignored.
            if (os != null) try { os.close(); } catch (IOException ioe) {}
            if (inputStream != null) try { inputStream.close(); } catch (IOException ioe) {}
            if (httpConnection != null) try { httpConnection.close(); } catch (IOException ioe) {}
        }
        return this.responseData;
    }

    /**
     * Carries out the whole exchange: download, an optional follow-up after registration, parsing
     * by request type, then the final screen change. A failed download returns at once, leaving
     * screen 22, which download opened, on display.
     */
    public final void run()
    {
        this.responseData = this.download();
        if (this.responseData == null)
            return;

        // The bytes are decoded with the platform's default character encoding.
        String stringResponse = new String(this.responseData);
        try
        {
            Vector values;
            // The first '|' field decides the flow. If the reply does not start with "ok", values
            // stays split on '|', none of the request-type cases below finds an "ok" header, and
            // no GameState field changes.
            if ((values = this.splitString(stringResponse, "|")).elementAt(0).equals("ok"))
            {
                if (GameState.code == null || GameState.code == "")
                {
                    // Only reached when the constructor built the register URL, so a reply such as
                    // "ok|abc" stores abc as the code. The code is persisted before the real URL
                    // is built from it, so later requests skip registration.
                    GameState.code = (String)values.elementAt(1);
                    GameState.persist(true);
                    // Same URLs as in the constructor, now built with the new code; case 1 encodes
                    // the grid and joker the same way.
                    switch (this.requestType)
                    {
                    case 0:
                        this.requestUrl = GameScreen.labelsOf(this.game)[7] + "get_seed.php?code=" + GameState.code;
                        break;
                    case 1:
                        String partialGrid = "";
                        String jokerIndex = "";
                        for (int j = 7, counter = 0; --j >= 0; )
                        {
                            for (int k = 0; k < 7; k++)
                            {
                                partialGrid += (char)GameScreen.boardOf(this.game)[k][j];
                                if (this.game.jokerCol == k &&
                                    this.game.jokerRow == j)
                                {
                                    jokerIndex = "" + counter;
                                }
                                counter++;
                            }
                        }
                        this.requestUrl = GameScreen.labelsOf(this.game)[7] + "save_score.php?dictionary=" +
                            new String(GameScreen.dictionaryOf(this.game)[0]) + "&score=" +
                            GameState.weeklyScore + "&grid=" + HTTP.urlEncode(partialGrid) + "&word=" + GameState.weeklyWords +
                            "&seed=" + GameScreen.weekSeedOf(this.game) + "&code=" + GameState.code + "&limit=10" + "&joker=" + jokerIndex;
                        break;
                    case 2:
                        this.requestUrl = GameScreen.labelsOf(this.game)[7] + "get_data.php?dictionary=" + new String(GameScreen.dictionaryOf(this.game)[0]) +
                            "&code=" + GameState.code + "&prev=false" + "&limit=10";
                        break;
                    case 3:
                        this.requestUrl = GameScreen.labelsOf(this.game)[7] + "get_data.php?dictionary=" + new String(GameScreen.dictionaryOf(this.game)[0]) +
                            "&code=" + GameState.code + "&prev=true" + "&limit=10";
                        break;
                    case 4:
                        String msg = game.textFor(82);
                        msg = GameScreen.replaceAll(msg, "<xxx>", "" + GameState.weeklyScore);
                        msg = GameScreen.replaceAll(msg, "<yyy>", "" + GameState.weeklyWords);
                        msg = GameScreen.replaceAll(msg, "<zzz>", "" + GameScreen.weekSeedOf(this.game));
                        msg = HTTP.urlEncode(msg);
                        this.requestUrl = GameScreen.labelsOf(this.game)[7] + "publish_score.php?code=" + GameState.code + "&message=" + msg;
                        break;
                    }
                    System.out.println("AZA request1 " + this.requestUrl);
                    // Second round trip; a failure here also ends run with screen 22 open.
                    this.responseData = this.download();
                    if (this.responseData == null)
                        return;
                    stringResponse = new String(this.responseData);
                }
                // Ranking replies are line-based, with '|'-separated fields on each line; the
                // other replies are a single '|'-separated line.
                if (this.requestType == 2 || this.requestType == 3)
                    values = this.splitString(stringResponse, "\n");
                else
                    values = this.splitString(stringResponse, "|");
            }
            switch (this.requestType)
            {
            case 0:
                // Case 0 stores field 1 as the week seed only on an "ok" reply.
                if (values.elementAt(0).equals("ok"))
                    GameScreen.setWeekSeed(game, (String)values.elementAt(1));
                Integer.parseInt(GameScreen.weekSeedOf(this.game));
                break;
            case 1:
                break;
            case 2:
                {
                    Vector subValues;
                    // Expected layout: a first line "ok|weekCode", then player lines, then a
                    // GLOBAL line with ranked rows and a FRIENDS line with ranked rows. Ranked
                    // rows carry the score in field 2, the word count in field 3 and the name in
                    // field 5.
                    if ((subValues = this.splitString((String)values.elementAt(0), "|")).elementAt(0).equals("ok"))
                    {
                        String weekCode = (String)subValues.elementAt(1);
                        boolean flagGlobal = false;
                        boolean flagFriends = false;
                        boolean flagPlayer = false;
                        int j = 0;
                        // Scanning stops at the first empty line, such as the one a trailing
                        // newline leaves.
                        for (int k = 1; k < values.size() && !values.elementAt(k).equals(""); k++)
                        {
                            if ((subValues = this.splitString((String)values.elementAt(k), "|")).elementAt(0).equals("GLOBAL"))
                            {
                                // Current-week rows fill slots from 5 upward, for both the global
                                // and the friends list; case 3 uses slots 0 to 4 for the previous
                                // week.
                                flagGlobal = true;
                                j = 5;
                            }
                            else if (subValues.elementAt(0).equals("FRIENDS"))
                            {
                                // On reaching FRIENDS, global slots from j to 9 that got no row
                                // have their score and name zeroed, so older entries do not
                                // remain. For example, after three GLOBAL rows j is 8, and slots 8
                                // and 9 are cleared.
                                if (j <= 9)
                                {
                                    for (int index = j; index < 10; index++)
                                    {
                                        GameState.globalScores[index] = 0;
                                        for (int l = 0; l < 16; l++)
                                            GameState.globalNames[index][l] = 0;
                                    }
                                }
                                flagGlobal = false;
                                flagFriends = true;
                                j = 5;
                            }
                            else
                            {
                                if (flagGlobal)
                                {
                                    int index = 0;
                                    String listBody = (String)subValues.elementAt(5);
                                    index = 16;
                                    // Names are cut to 16 characters. Each character is stored as
                                    // its low byte.
                                    if (listBody.length() < 16)
                                        index = listBody.length();
                                    for (int l = 0; l < index; l++)
                                        GameState.globalNames[j][l] = (byte)listBody.charAt(l);
                                    listBody = (String)subValues.elementAt(2);
                                    GameState.globalScores[j] = Integer.parseInt(listBody);
                                    listBody = (String)subValues.elementAt(3);
                                    GameState.globalWords[j] = Integer.parseInt(listBody);
                                    // Every row also stamps rankingSeeds at its slot with the
                                    // reply's week code; global and friends rows both write to
                                    // that array.
                                    GameState.rankingSeeds[j] = Integer.parseInt(weekCode);
                                    j++;
                                }
                                else if (flagFriends)
                                {
                                    int index = 0;
                                    String listBody = (String)subValues.elementAt(5);
                                    index = 16;
                                    if (listBody.length() < 16)
                                        index = listBody.length();
                                    for (int l = 0; l < index; l++)
                                        GameState.friendNames[j][l] = (byte)listBody.charAt(l);
                                    listBody = (String)subValues.elementAt(2);
                                    GameState.friendScores[j] = Integer.parseInt(listBody);
                                    listBody = (String)subValues.elementAt(3);
                                    GameState.friendWords[j] = Integer.parseInt(listBody);
                                    GameState.rankingSeeds[j] = Integer.parseInt(weekCode);
                                    j++;
                                }
                                else if (!flagGlobal && !flagFriends && !flagPlayer)
                                {
                                    // The first line before GLOBAL holds the player's rank in
                                    // field 0 and best score in field 1, or "-1" for no entry,
                                    // which zeroes both.
                                    if (subValues.elementAt(0).equals("-1"))
                                    {
                                        GameState.weekBest = 0;
                                        GameState.weekRank = 0;
                                    }
                                    else
                                    {
                                        GameState.weekBest = Integer.parseInt((String)subValues.elementAt(1));
                                        GameState.weekRank = Integer.parseInt((String)subValues.elementAt(0));
                                    }
                                    flagPlayer = true;
                                }
                                else if (!flagGlobal && !flagFriends && flagPlayer)
                                {
                                    // Any later line before GLOBAL fills lineY and levelB the same
                                    // way, so the last such line wins.
                                    if (subValues.elementAt(0).equals("-1"))
                                    {
                                        GameState.lineY = 0;
                                        GameState.levelB = 0;
                                    }
                                    else
                                    {
                                        GameState.lineY = Integer.parseInt((String)subValues.elementAt(1));
                                        GameState.levelB = Integer.parseInt((String)subValues.elementAt(0));
                                    }
                                }
                            }
                        }
                        // j is wherever the last list stopped, so without a FRIENDS line it is
                        // still the global count. Friend slots from j to 9 get their score and
                        // name cleared.
                        if (j <= 9)
                        {
                            for (int index = j; index < 10; index++)
                            {
                                GameState.friendScores[index] = 0;
                                for (int l = 0; l < 16; l++)
                                    GameState.friendNames[index][l] = 0;
                            }
                        }
                    }
                }
                break;
            case 3:
                {
                    Vector subValues;
                    // Same layout as case 2, but rows also carry the board in field 1 and the
                    // joker's grid position in field 4, and slots 0 to 4 are used.
                    if ((subValues = this.splitString((String)values.elementAt(0), "|")).elementAt(0).equals("ok"))
                    {
                        String weekCode = (String)subValues.elementAt(1);
                        boolean flagGlobal = false;
                        boolean flagFriends = false;
                        boolean flagPlayer = false;
                        int j = 0;
                        for (int k = 1; k < values.size(); k++)
                        {
                            System.out.println("AZA STRING " + (String)values.elementAt(k) + " " + k + " " + values.size());
                            if (values.elementAt(k).equals(""))
                                break;
                            if ((subValues = this.splitString((String)values.elementAt(k), "|")).elementAt(0).equals("GLOBAL"))
                            {
                                flagGlobal = true;
                                j = 0;
                            }
                            else if (subValues.elementAt(0).equals("FRIENDS"))
                            {
                                // Global slots from j to 4 that got no row have their score and
                                // name cleared on reaching FRIENDS.
                                if (j <= 4)
                                {
                                    for (int index = j; index < 5; index++)
                                    {
                                        GameState.globalScores[index] = 0;
                                        for (int l = 0; l < 16; l++)
                                            GameState.globalNames[index][l] = 0;
                                    }
                                }
                                flagGlobal = false;
                                flagFriends = true;
                                j = 0;
                            }
                            else
                            {
                                if (flagGlobal)
                                {
                                    int index = 0;
                                    String listBody = (String)subValues.elementAt(5);
                                    String listOffset = (String)subValues.elementAt(4);
                                    // l1 is the joker's position in the grid string. If no
                                    // position matches it, the joker stays at -1.
                                    int l1 = Integer.parseInt(listOffset);
                                    index = 16;
                                    if (listBody.length() < 16)
                                        index = listBody.length();
                                    for (int l = 0; l < index; l++)
                                        GameState.globalNames[j][l] = (byte)listBody.charAt(l);
                                    listBody = (String)subValues.elementAt(2);
                                    GameState.globalScores[j] = Integer.parseInt(listBody);
                                    listBody = (String)subValues.elementAt(1);
                                    index = 0;
                                    // -1 means no joker until the decoder below finds its
                                    // position.
                                    GameState.globalJokerCols[j] = -1;
                                    GameState.globalJokerRows[j] = -1;
                                    // This is the inverse of the save_score order: position index
                                    // = (6 - i2) * 7 + l is stored at l * 7 + i2. For example,
                                    // joker 9 gives i2 5 and l 2, cell 19, column 2 and row 5.
                                    for (int i2 = 7; --i2 >= 0; )
                                    {
                                        // The length bound stops decoding a short grid early and
                                        // leaves that board's remaining cells as they were;
                                        // letters are stored upper-cased.
                                        for (int l = 0; l < 7 && index < listBody.length(); index++)
                                        {
                                            if (index == l1)
                                            {
                                                GameState.globalJokerCols[j] = l;
                                                GameState.globalJokerRows[j] = i2;
                                            }
                                            GameState.globalBoards[j][l * 7 + i2] = (byte)Character.toUpperCase(listBody.charAt(index));
                                            l++;
                                        }
                                    }
                                    listBody = (String)subValues.elementAt(3);
                                    GameState.globalWords[j] = Integer.parseInt(listBody);
                                    GameState.rankingSeeds[j] = Integer.parseInt(weekCode);
                                    j++;
                                }
                                else if (flagFriends)
                                {
                                    int index = 0;
                                    String listBody = (String)subValues.elementAt(5);
                                    String listTile = (String)subValues.elementAt(4);
                                    int l2 = Integer.parseInt(listTile);
                                    index = 16;
                                    if (listBody.length() < 16)
                                        index = listBody.length();
                                    for (int l = 0; l < index; l++)
                                        GameState.friendNames[j][l] = (byte)listBody.charAt(l);
                                    listBody = (String)subValues.elementAt(2);
                                    GameState.friendScores[j] = Integer.parseInt(listBody);
                                    listBody = (String)subValues.elementAt(1);
                                    index = 0;
                                    GameState.friendJokerCols[j] = -1;
                                    GameState.friendJokerRows[j] = -1;
                                    // Same decoding as the global grid, with the joker coordinates
                                    // stored in friendJokerCols and friendJokerRows.
                                    for (int i3 = 7; --i3 >= 0; )
                                    {
                                        for (int l = 0; l < 7 && index < listBody.length(); l++)
                                        {
                                            if (index == l2)
                                            {
                                                System.out.println("AZA friends x e y " + i3 + " " + l);
                                                GameState.friendJokerCols[j] = l;
                                                GameState.friendJokerRows[j] = i3;
                                            }
                                            GameState.friendBoards[j][l * 7 + i3] = (byte)Character.toUpperCase(listBody.charAt(index));
                                            index++;
                                        }
                                    }
                                    listBody = (String)subValues.elementAt(3);
                                    GameState.friendWords[j] = Integer.parseInt(listBody);
                                    GameState.rankingSeeds[j] = Integer.parseInt(weekCode);
                                    j++;
                                }
                                else if (!flagGlobal && !flagFriends && !flagPlayer)
                                {
                                    // Previous-week player line: field 1 goes to cursorX and field
                                    // 0 to lastWeekRank, and both become 0 on "-1".
                                    if (subValues.elementAt(0).equals("-1"))
                                    {
                                        GameState.cursorX = 0;
                                        GameState.lastWeekRank = 0;
                                    }
                                    else
                                    {
                                        GameState.cursorX = Integer.parseInt((String)subValues.elementAt(1));
                                        GameState.lastWeekRank = Integer.parseInt((String)subValues.elementAt(0));
                                    }
                                    flagPlayer = true;
                                }
                                else if (!flagGlobal && !flagFriends && flagPlayer)
                                {
                                    // Later player lines fill lineX and levelA the same way.
                                    if (subValues.elementAt(0).equals("-1"))
                                    {
                                        GameState.lineX = 0;
                                        GameState.levelA = 0;
                                    }
                                    else
                                    {
                                        GameState.lineX = Integer.parseInt((String)subValues.elementAt(1));
                                        GameState.levelA = Integer.parseInt((String)subValues.elementAt(0));
                                    }
                                }
                            }
                        }

                        // Friend slots from j to 4 that got no row have their score and name
                        // cleared.
                        if (j <= 4)
                        {
                            for (int index = j; index < 5; index++)
                            {
                                GameState.friendScores[index] = 0;
                                for (int l = 0; l < 16; l++)
                                    GameState.friendNames[index][l] = 0;
                            }
                        }
                    }
                }
                break;
            case 4:
                break;
            }
        }
        catch (Throwable t) {}
        // Runs even after a parse error was swallowed above. Type 0 starts a game from the week
        // seed through recordResult. The others open a screen: 1 gives 37, 4 gives 2, 2 gives 20,
        // and 3 or any other type gives 19.
        if (this.requestType == 0)
            this.game.startGame(this.game.recordResult(Integer.parseInt(GameScreen.weekSeedOf(this.game))), false, true);
        else
            this.game.openScreen((this.requestType == 1) ? 37 : ((this.requestType == 4) ? 2 : ((this.requestType == 2) ? 20 : 19)));
        // Drops the reference to the body once processing is done.
        this.responseData = null;
    }
}
