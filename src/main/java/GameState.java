/*
 * Holds the game's settings, local records, global and friend rankings and weekly result in static
 * fields, and keeps them as one record in a record store. persist(false) loads that record,
 * building and storing defaults first when it cannot be read; persist(true) writes the current
 * fields back through serialize, which emits them in the same fixed order the loader reads them.
 * An instance also paces frames with sleep and reads length-prefixed blobs, string lists, int
 * lists and byte tables from a bundled resource opened with open and released with close. Failures
 * are swallowed, so callers see defaults, nulls or unchanged fields instead of exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

final class GameState {
    static byte bMusicOn = 0;
    static byte bSoundOn = -1;
    static byte sound = 0;
    static byte language = 0;
    static int defaultLanguage = 0;
    /**
     * version, moreGamesUrl, online and defaultLanguage are not part of the stored record, so
     * persist never changes them.
     */
    static String version = "1.0.0";
    static String moreGamesUrl = "";
    static boolean online = true;
    /**
     * Five values, each set to 0..9999 when no record exists yet.
     */
    static int[] seeds = new int[5];
    /**
     * Local top five: row i of recordNames, recordScores, recordWords, recordSeeds and
     * recordBoards describe one entry, and each board is 98 bytes.
     */
    static byte[][] recordNames = new byte[5][8];
    static int[] recordScores = new int[5];
    static int[] recordWords = new int[5];
    static int[] recordSeeds = new int[5];
    static byte[][] recordBoards = new byte[5][98];
    /**
     * The global ranking has ten names, scores, words and seeds, but boards and joker positions
     * only for its first five entries.
     */
    static byte[][] globalNames = new byte[10][16];
    static int[] globalScores = new int[10];
    static int[] globalWords = new int[10];
    static int[] rankingSeeds = new int[10];
    static byte[][] globalBoards = new byte[5][98];
    static int[] globalJokerRows = new int[5];
    static int[] globalJokerCols = new int[5];
    static int lastWeekRank = 0;
    static int weekRank = 0;
    static int cursorX = 0;
    static int weekBest = 0;
    /**
     * Friend lists follow the same shape as the global ranking: ten names, scores, words and
     * flags, five boards and joker positions.
     */
    static byte[][] friendNames = new byte[10][16];
    static int[] friendScores = new int[10];
    static int[] friendWords = new int[10];
    static int[] flags = new int[10];
    static byte[][] friendBoards = new byte[5][98];
    static int[] friendJokerRows = new int[5];
    static int[] friendJokerCols = new int[5];
    static int levelA = 0;
    static int levelB = 0;
    static int lineX = 0;
    static int lineY = 0;
    static String code = "";
    static int weeklyScore = 0;
    static int weeklyWords = 0;
    static int weeklySeed = 0;
    static byte[] weeklyBoard = new byte[98];
    /**
     * sleepStart is set on every non-zero sleep; frameStart is set only by sleep(0).
     */
    private long sleepStart;
    private long frameStart;
    private DataInputStream reader;
    /**
     * Seeded from the clock, so default seeds and nextRandom values differ between runs.
     */
    private static Random random = new Random(System.currentTimeMillis());

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Call with 0 at the start of a frame to record its start, then with the frame length at its
     * end; the non-zero path never resets frameStart, so without the 0 call elapsed time keeps
     * growing and every wait drops to the 5 ms minimum.
     */
    final void sleep(long frameDuration) {
        long now = System.currentTimeMillis();
        if (frameDuration == 0L) {
            frameStart = now;
            return;
        }
        sleepStart = now;
        // For a 50 ms frame that took 30 ms, remaining is 20 and the thread sleeps 20 ms; after 48
        // ms or more, remaining is at most 2 and the sleep is 5 ms, so each call gives up at least
        // 5 ms.
        long remaining = frameDuration - (now - frameStart);
        try {
            Thread.yield();
            if (remaining > 5L) {
                Thread.sleep(remaining);
            } else {
                Thread.sleep(5L);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * save true writes the fields out; save false loads them, creating the store and its record
     * from defaults when record 1 cannot be read.
     */
    static void persist(boolean save) {
        RecordStore recordStore = null;
        String sName = "wow";
        if (save) {
            try {
                byte[] data = serialize();
                if (data != null) {
                    recordStore = RecordStore.openRecordStore(sName, true);
                    // Overwrites record 1, the only record this class uses; nothing is written
                    // when serialize returns null, and store errors are dropped.
                    recordStore.setRecord(1, data, 0, data.length);
                    recordStore.closeRecordStore();
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        byte[] data;
        try {
            // Opening with create true gives an empty store on first run, so getRecord(1) throws
            // and the default branch below builds the record.
            recordStore = RecordStore.openRecordStore(sName, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            for (int i = 0; i < 5; i++) {
                seeds[i] = Math.abs(random.nextInt()) % 10000;
            }
            for (int i = 0; i < 5; i++) {
                // Default record scores fall by 20 per place, from 150 at i = 0 to 70 at i = 4;
                // seeds are -1 in both tables and global scores and words are 0 in all ten rows.
                recordScores[i] = 50 + 20 * (5 - i);
                recordWords[i] = 0;
                recordSeeds[i] = -1;
                globalScores[i] = 0;
                globalWords[i] = 0;
                rankingSeeds[i] = -1;
                globalScores[i + 5] = 0;
                globalWords[i + 5] = 0;
                rankingSeeds[i + 5] = -1;
            }
            for (int i = 0; i < 5; i++) {
                // Only the first five bytes of each local name get fixed values; the other three
                // keep what the array already holds.
                recordNames[i][0] = 87;
                recordNames[i][1] = 32;
                recordNames[i][2] = 79;
                recordNames[i][3] = 32;
                recordNames[i][4] = 87;
                // Global and friend names get byte 32 in all 16 positions; rows i and i + 5
                // together cover all ten.
                for (int j = 0; j < 16; j++) {
                    globalNames[i][j] = 32;
                    globalNames[i + 5][j] = 32;
                    friendNames[i][j] = 32;
                    friendNames[i + 5][j] = 32;
                }
            }
            // Set to -1 rather than 0, in line with recordSeeds and rankingSeeds above.
            weeklySeed = -1;
            cursorX = 0;
            weekBest = 0;
            lineX = 0;
            lineY = 0;
            // The defaults go through serialize so the parse below reads them exactly as it reads
            // a stored record.
            data = serialize();
            try {
                if (data != null) {
                    // On an empty store addRecord creates record ID 1, which the save path later
                    // overwrites; if the store could not be opened, recordStore is null and the
                    // exception is dropped here.
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (Exception ignored) {
            }
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        // Both branches reach this point with data holding a full record; the reads must match
        // serialize field for field, since adding or moving a field on one side shifts every later
        // value.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            bMusicOn = dataIn.readByte();
            bSoundOn = dataIn.readByte();
            sound = dataIn.readByte();
            language = dataIn.readByte();
            for (int i = 0; i < 5; i++) {
                seeds[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                // Each read fills an existing fixed-size array in place; local names are 8 bytes,
                // global and friend names 16.
                dataIn.read(recordNames[i], 0, recordNames[i].length);
            }
            for (int i = 0; i < 5; i++) {
                recordScores[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                recordWords[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                recordSeeds[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(recordBoards[i], 0, recordBoards[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataIn.read(globalNames[i], 0, globalNames[i].length);
            }
            for (int i = 0; i < 10; i++) {
                globalScores[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                globalWords[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                rankingSeeds[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(globalBoards[i], 0, globalBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                globalJokerRows[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                globalJokerCols[i] = dataIn.readInt();
            }
            // These four single ints sit between the global tables and the friend tables in the
            // layout.
            lastWeekRank = dataIn.readInt();
            weekRank = dataIn.readInt();
            cursorX = dataIn.readInt();
            weekBest = dataIn.readInt();
            for (int i = 0; i < 10; i++) {
                dataIn.read(friendNames[i], 0, friendNames[i].length);
            }
            for (int i = 0; i < 10; i++) {
                friendScores[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                friendWords[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                flags[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(friendBoards[i], 0, friendBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                friendJokerRows[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                friendJokerCols[i] = dataIn.readInt();
            }
            levelA = dataIn.readInt();
            levelB = dataIn.readInt();
            lineX = dataIn.readInt();
            lineY = dataIn.readInt();
            weeklyScore = dataIn.readInt();
            weeklyWords = dataIn.readInt();
            weeklySeed = dataIn.readInt();
            // weeklyBoard is the last fixed field; anything after it is the optional code block.
            dataIn.read(weeklyBoard, 0, weeklyBoard.length);
            // The code block is optional: serialize() omits it when code is empty, so readInt hits
            // the end of the stream here and code is set to "".
            try {
                // An int count drives the loop, and each character is appended to the current
                // value of code.
                for (int i = dataIn.readInt(); i > 0; --i) {
                    code += dataIn.readChar();
                }
            } catch (Exception ex) {
                code = "";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The fixed part is 2376 bytes: 4 single bytes, 61 ints (244 bytes), and 2128 bytes of byte
     * arrays. When code is non-empty, 4 + 2 * length more bytes follow, e.g. 14 extra for a
     * 5-character code. Returns null on IOException, and both callers then skip the store write.
     */
    private static byte[] serialize() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            // The order of these writes defines the record layout that persist reads back.
            dataOut.writeByte(bMusicOn);
            dataOut.writeByte(bSoundOn);
            dataOut.writeByte(sound);
            dataOut.writeByte(language);
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(seeds[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(recordNames[i], 0, recordNames[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(recordScores[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(recordWords[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(recordSeeds[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(recordBoards[i], 0, recordBoards[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.write(globalNames[i], 0, globalNames[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(globalScores[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(globalWords[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(rankingSeeds[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(globalBoards[i], 0, globalBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(globalJokerRows[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(globalJokerCols[i]);
            }
            dataOut.writeInt(lastWeekRank);
            dataOut.writeInt(weekRank);
            dataOut.writeInt(cursorX);
            dataOut.writeInt(weekBest);
            for (int i = 0; i < 10; i++) {
                dataOut.write(friendNames[i], 0, friendNames[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(friendScores[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(friendWords[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(flags[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(friendBoards[i], 0, friendBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(friendJokerRows[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(friendJokerCols[i]);
            }
            dataOut.writeInt(levelA);
            dataOut.writeInt(levelB);
            dataOut.writeInt(lineX);
            dataOut.writeInt(lineY);
            dataOut.writeInt(weeklyScore);
            dataOut.writeInt(weeklyWords);
            dataOut.writeInt(weeklySeed);
            dataOut.write(weeklyBoard, 0, weeklyBoard.length);
            // An empty code writes nothing at all, not a zero count, which is why the loader
            // treats end of stream as no code.
            if (code != null && code != "") {
                dataOut.writeInt(code.length());
                for (int i = 0; i < code.length(); i++) {
                    dataOut.writeChar(code.charAt(i));
                }
            }
            return byteOut.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Clearing the field keeps open from closing the same stream a second time.
     */
    final void close() {
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes any reader still held, then opens sPath as a class resource next to this class.
     */
    final void open(String sPath) {
        try {
            if (reader != null) {
                reader.close();
            }
            if (sPath != null) {
                // getResourceAsStream returns null for a missing resource; the wrapper is still
                // created, and the read methods then fail and return null.
                reader = new DataInputStream(this.getClass().getResourceAsStream(sPath));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads an int length, then exactly that many bytes; a negative length, a short resource or no
     * reader gives null.
     */
    final byte[] readBytes() {
        try {
            byte[] data = new byte[reader.readInt()];
            reader.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    final String[] readStrings() {
        try {
            // An unsigned short count, 0..65535, comes first, then that many strings in
            // DataInputStream's UTF form, each with its own two-byte length.
            String[] strings = new String[reader.readUnsignedShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = reader.readUTF();
            }
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    final int[] readInts() {
        try {
            // Same count prefix as readStrings, followed by four bytes per int.
            int[] ints = new int[reader.readUnsignedShort()];
            for (int i = 0; i < ints.length; ++i) {
                ints[i] = reader.readInt();
            }
            return ints;
        } catch (Exception e) {
            return null;
        }
    }

    final byte[][] readTables() {
        try {
            // Rows may differ in length: each has its own unsigned short length, so 3 rows of
            // lengths 2, 0 and 4 take 2 + (2 + 2) + (2 + 0) + (2 + 4) = 14 bytes.
            byte[][] byteArrays = new byte[reader.readUnsignedShort()][];
            for (int i = 0; i < byteArrays.length; i++) {
                byteArrays[i] = new byte[reader.readUnsignedShort()];
                reader.readFully(byteArrays[i]);
            }
            return byteArrays;
        } catch (Exception e) {
            return null;
        }
    }

    // The argument is ignored; the range is always 0..9999.
    public static int nextRandom(int max) {
        // Draws from the same generator persist uses for default seeds.
        return Math.abs(random.nextInt()) % 10000;
    }
}
