package ru.ixmelin.obraztsov_develop.codesamples.Utils;

/**
 * Three states; None is kept apart from an explicit No.
 */
public enum ProgramFree {
    Yes,
    No,
    None
}
