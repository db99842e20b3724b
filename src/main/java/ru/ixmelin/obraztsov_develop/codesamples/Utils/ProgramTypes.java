package ru.ixmelin.obraztsov_develop.codesamples.Utils;

public enum ProgramTypes {
    None,
    Universal,
    /**
     * Leading underscore because a Java name cannot start with a digit.
     */
    _1C,
    Java,
    CSharp,
    CPlus,
    Swift,
    Python,
    JavaScript,
    Golang,
    Kotlin,
    SQL,
    SqlEN
}
