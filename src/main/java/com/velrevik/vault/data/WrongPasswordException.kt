package com.velrevik.vault.data

/** The vault password did not open the master-key check. */
class WrongPasswordException : Exception("wrong password")
