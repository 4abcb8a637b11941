/*
 * Two connection modes: a plain connect or a password-validating connect.
 */
package com.rentavia.AX_DSP;

enum CONNECTION_TYPE {
    CONNECT_NORMAL,
    CONNECT_PASSWORD_VALIDATE
}
