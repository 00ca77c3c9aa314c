package org.welvonix.seq;

/** A read that may come with an alignment; callers pass none */
public class Read {
}
