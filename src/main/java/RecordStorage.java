/*
 * Stores save data as five fixed slots in a MIDP record store. open must succeed before the other
 * calls; it opens or creates a store whose name carries the "JC_" prefix. writeRecord fills an
 * empty store with five small placeholder records so that slot n always maps to record ID n + 1,
 * then overwrites that record. readFirstRecord reads record ID 1 back as a data stream, and close
 * releases the store. Failures are printed and dropped, or reported as false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage
{
    private byte[] buffer;
    private RecordStore recordStore = null;

    public RecordStorage()
    {
        this.buffer = new byte[2048];
    }

    /**
     * Every RecordStoreException subtype, including a missing store when create is false, yields
     * false and leaves recordStore unchanged.
     */
    public boolean open(String name, boolean create)
    {
        try
        {
            this.recordStore = RecordStore.openRecordStore("JC_" + name, create);
            return true;
        }
        catch (RecordStoreFullException e)
        {
            return false;
        }
        catch (RecordStoreNotFoundException e)
        {
            return false;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

    /**
     * Returns the first record, ID 1, which slot 0 is written to; an enumeration with no sort
     * gives the records in no set order. Returns null when the store is empty or on any error.
     */
    public DataInputStream readFirstRecord()
    {
        try
        {
            RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement())//hasNextElement
            {
                // The enumeration is destroyed on both paths before returning, since it is only
                // used to test for emptiness.
                enumeration.destroy();
                return null;
            }
            else
            {
                enumeration.destroy();
                return new DataInputStream(new ByteArrayInputStream(this.recordStore.getRecord(1)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }



    public void close()
    {
        if (this.recordStore != null)
        {
            try
            {
                this.recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e)
            {
                e.printStackTrace();
            }
            catch (RecordStoreException e)
            {
                e.printStackTrace();
            }

            // The reference is cleared even if closing threw, so a second close does nothing.
            this.recordStore = null;
        }
    }

    public void writeRecord(ByteArrayOutputStream out, int slot)
    {
        byte[] data = out.toByteArray();

        try
        {
            // Record IDs in a freshly created store start at 1, so the five placeholders take IDs
            // 1 to 5, and slot 2, for example, is written to record 3.
            if (this.recordStore.getNumRecords() == 0)
            {
                for (int i = 0; i < 5; ++i)
                {
                    byte[] placeholder = new byte[2];
                    this.recordStore.addRecord(placeholder, 0, placeholder.length);
                }
            }
            
            // A slot outside 0 to 4 names no record; the resulting RecordStoreException is printed
            // below and nothing is stored.
            this.recordStore.setRecord(slot + 1, data, 0, data.length);
        }
        catch (RecordStoreNotOpenException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        try
        {
            // The stream is closed on every path, whether or not the write succeeded.
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
