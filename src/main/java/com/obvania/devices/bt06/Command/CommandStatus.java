/*
 * Plain enum of four status values: NOT, Executing, OK and Error.
 */
package com.obvania.devices.bt06.Command;

public enum CommandStatus {
    NOT,
    Executing,
    OK,
    Error
}
