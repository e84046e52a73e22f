/*
 * Counts of a repository's issues at each of the four SeverityType levels. All start at zero and
 * are set whole, since there is no increment method.
 */
package models;

public class RepoSeverityCounter {
    private int numLow;
    private int numMedium;
    private int numHigh;
    private int numCritical;

    public int getNumLow() {
        return numLow;
    }

    public void setNumLow(int numLow) {
        this.numLow = numLow;
    }

    public int getNumMedium() {
        return numMedium;
    }

    public void setNumMedium(int numMedium) {
        this.numMedium = numMedium;
    }

    public int getNumHigh() {
        return numHigh;
    }

    public void setNumHigh(int numHigh) {
        this.numHigh = numHigh;
    }

    public int getNumCritical() {
        return numCritical;
    }

    public void setNumCritical(int numCritical) {
        this.numCritical = numCritical;
    }
}
