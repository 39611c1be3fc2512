/*
 * Wraps one mutable long whose writes other threads see, through volatile.
 */
package app.sequence;

public class SequenceNumber {
    public volatile long sequenceNumber;

    public SequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
