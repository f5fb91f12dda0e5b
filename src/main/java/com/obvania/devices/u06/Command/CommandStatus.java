/*
 * States a Command moves through; Revice sets OK or Error from the reply.
 */
package com.obvania.devices.u06.Command;

public enum CommandStatus {

    NOT,

    Executing,

    OK,

    Error;
}
