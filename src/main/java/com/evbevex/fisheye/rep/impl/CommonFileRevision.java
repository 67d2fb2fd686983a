package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.rep.FileRevision;

/**
 * A file revision as the common cache code stores and loads it.
 */
public class CommonFileRevision extends FileRevision implements CommonFileRevisionInput {
}
