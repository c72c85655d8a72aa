import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ranking: the best scores of each game mode, stored in one record of an RMS record store so
 * that they survive a restart.
 */
final class ScoreBoard {
    private static final String STORE_NAME = "ranking";

    int[][] scores;
    /**
     * rankIndex[mode][rank] is the index into scores[mode] of that rank, best first.
     */
    int[][] rankIndex;

    public ScoreBoard(int modes, int entries) {
        scores = new int[modes][entries];
        rankIndex = new int[modes][entries];
    }

    final int modeCount() {
        return scores.length;
    }

    final int entryCount() {
        // This reads scores[0], so a board needs at least one mode.
        return scores[0].length;
    }

    /** Load the stored table. With nothing saved yet every score stays 0. */
    final void init() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Only one record is ever written, so it gets id 1, the first id the store hands out.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                for (int mode = 0; mode < modeCount(); mode++) {
                    for (int entry = 0; entry < entryCount(); entry++) {
                        // The record must hold modes times entries ints in the order save writes
                        // them. A shorter record throws, and the remaining scores stay 0.
                        scores[mode][entry] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("Ranking load error");
        }
        // rankIndex starts as all zeros, so ranking runs even after a failed load to make it a
        // real order.
        for (int mode = 0; mode < modeCount(); mode++) {
            rank(mode);
        }
    }

    /** Keep a score that beats the lowest of its mode, rank again and save. */
    final void submitScore(int mode, int score) {
        // The entry at the lowest rank is overwritten. A score equal to it is not kept.
        int lowest = rankIndex[mode][entryCount() - 1];
        if (score <= scores[mode][lowest]) {
            return;
        }
        scores[mode][lowest] = score;
        rank(mode);
        save();
    }

    /** Order one mode's indices by score, best first. */
    private final void rank(int mode) {
        for (int entry = 0; entry < entryCount(); entry++) {
            int pos = entry;
            // Insertion sort with a strict compare, so equal scores keep index order. For scores
            // {300, 0, 500} rankIndex becomes {2, 0, 1}.
            while (pos > 0 && scores[mode][rankIndex[mode][pos - 1]] < scores[mode][entry]) {
                rankIndex[mode][pos] = rankIndex[mode][pos - 1];
                pos--;
            }
            rankIndex[mode][pos] = entry;
        }
    }

    private final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int mode = 0; mode < modeCount(); mode++) {
                for (int entry = 0; entry < entryCount(); entry++) {
                    out.writeInt(scores[mode][entry]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("Ranking save error");
        }
    }
}
