/*
 * The lookup side of a k-mer count: it answers the occurrence count for a given k-mer.
 */
package kmer.core;

public interface KMerCount {
    /**
     * @return how many times kMer occurs in the sequences that were counted
     */
    int getCount(byte[] kMer);
}
