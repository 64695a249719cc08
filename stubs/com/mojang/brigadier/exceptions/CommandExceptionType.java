// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType: the kind of a command error.
package com.mojang.brigadier.exceptions;

/** Marks a kind of command syntax error. */
public interface CommandExceptionType {
}
