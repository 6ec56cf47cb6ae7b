/*
 * History entry whose identity is its EAN.
 */
package com.lanvoza.model;

public class History extends HistoryFavorites {
    public History() {}
    public History(String id)
    {
        setId(id);
        setEan(id);
        // The creation time is stored in seconds, e.g. 5500 ms becomes 5.
        setCreatedAt( System.currentTimeMillis() / 1000L);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof History)) return false;
        History other = (History) obj;
        // Equal when the EANs are equal; this entry's EAN must be non-null.
        return getEan().equals(other.getEan());
    }

    @Override
    public int hashCode()
    {
        String ean = getEan();
        // Matches equals: the same EAN gives the same hash, and a null EAN hashes to 0.
        return ean == null ? 0 : ean.hashCode();
    }
}
