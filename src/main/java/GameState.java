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
    static byte slotA = 0;
    static byte slotB = 0;
    static int count = 0;
    static String version = "1.0.0";
    static String message = "";
    static boolean active = true;
    static int[] seeds = new int[5];
    static byte[][] labels = new byte[5][8];
    static int[] limits = new int[5];
    static int[] counts = new int[5];
    static int[] indexes = new int[5];
    static byte[][] boards = new byte[5][98];
    static byte[][] names = new byte[10][16];
    static int[] sizes = new int[10];
    static int[] offsets = new int[10];
    static int[] owners = new int[10];
    static byte[][] backBoards = new byte[5][98];
    static int[] starts = new int[5];
    static int[] ends = new int[5];
    static int bonusA = 0;
    static int bonusB = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    static byte[][] titles = new byte[10][16];
    static int[] xs = new int[10];
    static int[] ys = new int[10];
    static int[] flags = new int[10];
    static byte[][] thumbs = new byte[5][98];
    static int[] lengths = new int[5];
    static int[] weights = new int[5];
    static int levelA = 0;
    static int levelB = 0;
    static int lineX = 0;
    static int lineY = 0;
    static String text = "";
    static int pointsA = 0;
    static int pointsB = 0;
    static int pendingIndex = 0;
    static byte[] header = new byte[98];
    private long sleepStart;
    private long frameStart;
    private DataInputStream reader;
    private static Random random = new Random(System.currentTimeMillis());

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Passing 0 marks the start of a frame and returns without sleeping. Any other value sleeps
     * for what is left of that duration since the last mark, but never less than 5 ms. Example:
     * duration 50, 30 ms elapsed gives a 20 ms sleep; 47 ms elapsed leaves 3 ms, so it sleeps 5
     * ms. frameStart is only updated by a 0 call, so each frame needs one.
     */
    final void sleep(long frameDuration) {
        long now = System.currentTimeMillis();
        if (frameDuration == 0L) {
            frameStart = now;
            return;
        }
        sleepStart = now;
        long remaining = frameDuration - (now - frameStart);
        try {
            Thread.currentThread();
            Thread.yield();
            if (remaining > 5L) {
                Thread.currentThread();
                Thread.sleep(remaining);
            } else {
                Thread.currentThread();
                Thread.sleep(5L);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Passing false loads record 1 of the "wow" store into these static fields, creating and
     * seeding it on first use; passing true writes the current fields back. Any failure is
     * swallowed, so callers get no error signal.
     */
    static void persist(boolean save) {
        RecordStore recordStore = null;
        String sName = "wow";
        if (save) {
            try {
                byte[] data = serialize();
                if (data != null) {
                    recordStore = RecordStore.openRecordStore(sName, true);
                    // Saving only overwrites record 1; that record is created by the load path, so
                    // a load must run at least once before a save can persist anything.
                    recordStore.setRecord(1, data, 0, data.length);
                    recordStore.closeRecordStore();
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore(sName, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
            for (int i = 0; i < 5; i++) {
                seeds[i] = Math.abs(random.nextInt()) % 10000;
            }
            for (int i = 0; i < 5; i++) {
                // Gives 150, 130, 110, 90, 70 for i = 0..4.
                limits[i] = 50 + 20 * (5 - i);
                counts[i] = 0;
                indexes[i] = -1;
                sizes[i] = 0;
                offsets[i] = 0;
                owners[i] = -1;
                // Each pass fills entry i and entry i + 5, covering all ten entries of the
                // 10-element arrays.
                sizes[i + 5] = 0;
                offsets[i + 5] = 0;
                owners[i + 5] = -1;
            }
            for (int i = 0; i < 5; i++) {
                // Only the first five of the eight label bytes are set; the rest keep their zero
                // initial values.
                labels[i][0] = 87;
                labels[i][1] = 32;
                labels[i][2] = 79;
                labels[i][3] = 32;
                labels[i][4] = 87;
                for (int j = 0; j < 16; j++) {
                    names[i][j] = 32;
                    names[i + 5][j] = 32;
                    titles[i][j] = 32;
                    titles[i + 5][j] = 32;
                }
            }
            // Set to -1 rather than 0, in line with indexes and owners above.
            pendingIndex = -1;
            cursorX = 0;
            cursorY = 0;
            lineX = 0;
            lineY = 0;
            data = serialize();
            try {
                if (data != null) {
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (Exception ignored) {
            }
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(byteIn);
        // The read order must match serialize() field for field. Adding, removing or resizing a
        // field on one side only shifts every later value. A short or broken record stops reading
        // at the failure, and the remaining fields keep their previous values.
        try {
            bMusicOn = dataIn.readByte();
            bSoundOn = dataIn.readByte();
            slotA = dataIn.readByte();
            slotB = dataIn.readByte();
            for (int i = 0; i < 5; i++) {
                seeds[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(labels[i], 0, labels[i].length);
            }
            for (int i = 0; i < 5; i++) {
                limits[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                counts[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                indexes[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(boards[i], 0, boards[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataIn.read(names[i], 0, names[i].length);
            }
            for (int i = 0; i < 10; i++) {
                sizes[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                offsets[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                owners[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(backBoards[i], 0, backBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                starts[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                ends[i] = dataIn.readInt();
            }
            bonusA = dataIn.readInt();
            bonusB = dataIn.readInt();
            cursorX = dataIn.readInt();
            cursorY = dataIn.readInt();
            for (int i = 0; i < 10; i++) {
                dataIn.read(titles[i], 0, titles[i].length);
            }
            for (int i = 0; i < 10; i++) {
                xs[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                ys[i] = dataIn.readInt();
            }
            for (int i = 0; i < 10; i++) {
                flags[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                dataIn.read(thumbs[i], 0, thumbs[i].length);
            }
            for (int i = 0; i < 5; i++) {
                lengths[i] = dataIn.readInt();
            }
            for (int i = 0; i < 5; i++) {
                weights[i] = dataIn.readInt();
            }
            levelA = dataIn.readInt();
            levelB = dataIn.readInt();
            lineX = dataIn.readInt();
            lineY = dataIn.readInt();
            pointsA = dataIn.readInt();
            pointsB = dataIn.readInt();
            pendingIndex = dataIn.readInt();
            dataIn.read(header, 0, header.length);
            // The text block is optional: serialize() omits it when text is empty, so readInt hits
            // the end of the stream here and text is set to "".
            try {
                for (int i = dataIn.readInt(); i > 0; --i) {
                    text += dataIn.readChar();
                }
            } catch (Exception ex) {
                text = "";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The fixed part is 2376 bytes: 4 single bytes, 61 ints (244 bytes), and 2128 bytes of byte
     * arrays. When text is non-empty, 4 + 2 * length more bytes follow, e.g. 14 extra for a
     * 5-character text. Returns null on IOException, and both callers then skip the store write.
     */
    private static byte[] serialize() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeByte(bMusicOn);
            dataOut.writeByte(bSoundOn);
            dataOut.writeByte(slotA);
            dataOut.writeByte(slotB);
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(seeds[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(labels[i], 0, labels[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(limits[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(counts[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(indexes[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(boards[i], 0, boards[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.write(names[i], 0, names[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(sizes[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(offsets[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(owners[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(backBoards[i], 0, backBoards[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(starts[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(ends[i]);
            }
            dataOut.writeInt(bonusA);
            dataOut.writeInt(bonusB);
            dataOut.writeInt(cursorX);
            dataOut.writeInt(cursorY);
            for (int i = 0; i < 10; i++) {
                dataOut.write(titles[i], 0, titles[i].length);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(xs[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(ys[i]);
            }
            for (int i = 0; i < 10; i++) {
                dataOut.writeInt(flags[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.write(thumbs[i], 0, thumbs[i].length);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(lengths[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataOut.writeInt(weights[i]);
            }
            dataOut.writeInt(levelA);
            dataOut.writeInt(levelB);
            dataOut.writeInt(lineX);
            dataOut.writeInt(lineY);
            dataOut.writeInt(pointsA);
            dataOut.writeInt(pointsB);
            dataOut.writeInt(pendingIndex);
            dataOut.write(header, 0, header.length);
            if (text != null && text != "") {
                dataOut.writeInt(text.length());
                for (int i = 0; i < text.length(); i++) {
                    dataOut.writeChar(text.charAt(i));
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
     * Any open stream is closed first. A null path only closes the current stream and opens
     * nothing.
     */
    final void open(String sPath) {
        try {
            if (reader != null) {
                reader.close();
            }
            if (sPath != null) {
                reader = new DataInputStream(this.getClass().getResourceAsStream(sPath));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Format: an int byte count followed by that many bytes. Returns null on any failure,
     * including when no stream is open.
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

    /**
     * Format: an unsigned 16-bit count, then one modified-UTF-8 string for each entry (readUTF).
     */
    final String[] readStrings() {
        try {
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
            int[] ints = new int[reader.readUnsignedShort()];
            for (int i = 0; i < ints.length; ++i) {
                ints[i] = reader.readInt();
            }
            return ints;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Format: an unsigned 16-bit array count, then for each array an unsigned 16-bit length and
     * its bytes.
     */
    final byte[][] readTables() {
        try {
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
        return Math.abs(random.nextInt()) % Math.abs(10000);
    }
}
