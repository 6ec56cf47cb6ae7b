/*
 * Numeric dotted version compared part by part, where missing trailing parts count as zero, so
 * "1.2" equals "1.2.0". equals and hashCode follow compareTo, and isVersion applies a comparison
 * operator given as text.
 */
package com.lanvoza.tools;

public class Version implements Comparable<Version> {

    private String version;

    public final String get() {
        return this.version;
    }

    /**
     * Accepts only digits separated by single dots, such as "1.10.3". null, "1.", "v1" or "" throw
     * IllegalArgumentException.
     */
    public Version(String version) {
        if(version == null)
            throw new IllegalArgumentException("Version can not be null");
        if(!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    /**
     * Compares numbers, not text. With "1.10" against "1.9", the first parts tie at 1, then 10 > 9
     * gives 1. A null argument sorts below. A part beyond int range makes parseInt throw
     * NumberFormatException.
     */
    @Override public int compareTo(Version that) {
        if(that == null)
            return 1;
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override public boolean equals(Object that) {
        if(that == this)
            return true;
        if(that == null)
            return false;
        if(this.getClass() != that.getClass())
            return false;
        // Equal whenever compareTo gives 0, so "01.2" equals "1.2.0".
        return this.compareTo((Version) that) == 0;
    }

    /**
     * Hash over the parts without leading zeros, ignoring trailing zero parts, so equal versions hash alike.
     */
    @Override public int hashCode() {
        String[] parts = this.get().split("\\.");
        int end = parts.length;
        while(end > 0 && parts[end - 1].matches("0+"))
            end--;
        int hash = 1;
        for(int i = 0; i < end; i++)
            hash = 31 * hash + parts[i].replaceFirst("^0+(?=.)", "").hashCode();
        return hash;
    }

    /**
     * cond must be one of =, ==, <, <=, > or >=, and any other operator returns false. For "=" and
     * "==" a null or malformed version gives false, while the ordering operators throw
     * IllegalArgumentException for it. For example, new Version("2.1").isVersion(">=", "2.1.0") is
     * true.
     */
    public boolean isVersion(String cond, String version) {

        if (cond.equals("=") || cond.equals("==")) {
            return version != null && version.matches("[0-9]+(\\.[0-9]+)*") && this.equals(new Version(version));
        }

        if (cond.equals("<")) {
            return this.compareTo(new Version(version)) < 0;
        }

        if (cond.equals("<=")) {
            return this.compareTo(new Version(version)) <= 0;
        }

        if (cond.equals(">")) {
            return this.compareTo(new Version(version)) > 0;
        }

        if (cond.equals(">=")) {
            return this.compareTo(new Version(version)) >= 0;
        }

        return false;
    }

}
