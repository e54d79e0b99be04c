/*
 * Keeps several ranked tables of fixed length, each entry a name with a score, and stores them in
 * record 1 of a MIDP record store as pairs of UTF string and int, table by table. The constructor
 * loads the tables, or fills them with defaults when the store has no records. addEntry inserts a
 * score in rank order, and save writes every table back. The higherFirst flag sets which way the
 * ranking runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HallOfFame
{
	private String storeName;
	private boolean higherFirst;
	private String[][] names;
	private int[][] scores;

	/**
	 * Loading expects a record written with the same tableCount and entryCount, because the reads
	 * follow those counts.
	 */
	public HallOfFame(String storeName, String defaultName, int defaultScore, int tableCount, int entryCount, boolean higherFirst) throws IOException, RecordStoreException
	{
		this.storeName = storeName;
		this.higherFirst = higherFirst;
		names = new String[tableCount][entryCount];
		scores = new int[tableCount][entryCount];
		
		RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
		try
		{
			DataInputStream dis = null;
			if (recordStore.getNumRecords() > 0)
			{
				dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			}
			for (int t = 0; t < tableCount; t++)
			{
				for (int i = 0; i < entryCount; i++)
				{
					if (dis != null)
					{
						names[t][i] = dis.readUTF();
						scores[t][i] = dis.readInt();
					}
					else
					{
						names[t][i] = defaultName;
						scores[t][i] = defaultScore;
					}
				}
			}
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}
	
	private boolean beats(int score, int other)
	{
		// The comparison is strict, so a tie never beats an existing score.
		return higherFirst ? score > other : score < other;
	}
	
	public boolean isHighScore(int table, int score)
	{
		// The last entry is the weakest, so a score qualifies only if it beats that entry.
		return beats(score, scores[table][getEntryCount() - 1]);
	}
	
	public int getEntryCount()
	{
		// Table 0 stands in for all tables, since the constructor gives every table the same
		// entryCount.
		return scores[0].length;
	}
	
	public String getName(int table, int index)
	{
		return names[table][index];
	}
	
	public int getScore(int table, int index)
	{
		return scores[table][index];
	}
	
	public void addEntry(int table, String name, int score)
	{
		int rank = 0;
		// The loop stops at the first entry the new score beats, so ties go after equal scores.
		// For example, with higherFirst set, scores 90, 80, 80, 70 and a new 80 give rank 3.
		while (rank < getEntryCount() && !beats(score, scores[table][rank]))
		{
			rank++;
		}
		// Entries shift down from the end, so the last entry drops off.
		for (int i = getEntryCount() - 1; i > rank; i--)
		{
			names[table][i] = names[table][i - 1];
			scores[table][i] = scores[table][i - 1];
		}
		// rank equals entryCount when the score beats no entry, and then the table stays
		// unchanged.
		if (rank < getEntryCount())
		{
			names[table][rank] = name;
			scores[table][rank] = score;
		}
	}
	
	public void save() throws IOException, RecordStoreException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int t = 0; t < scores.length; t++)
		{
			for (int i = 0; i < getEntryCount(); i++)
			{
				dos.writeUTF(names[t][i]);
				dos.writeInt(scores[t][i]);
			}
		}
		byte[] data = baos.toByteArray();
		
		RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
		try
		{
			// The first save adds the record as record 1, and later saves overwrite it. This
			// matches the constructor, which reads record 1.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}
}
