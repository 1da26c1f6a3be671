/*
 * Turns a list of sequences and a k-mer length into a KMerCount that can be queried afterwards.
 */
package kmer.core;

import edu.rice.hj.api.SuspendableException;

import java.util.List;

public interface KMerCounter {
    KMerCount parse(List<byte[]> sequences, int kMerLength) throws SuspendableException;
}
