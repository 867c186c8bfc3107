package com.srbenoit.xml;

/**
 * A node of a parsed XML document: an element or a run of text.
 */
public interface INode {
    // A marker interface
}
