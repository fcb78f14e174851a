/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.composition.XAlignmentEnum), backed by Apache PDFBox:
 * horizontal alignment of text rows in BlockComposer.
 */
package org.pdfclown.documents.contents.composition;

public enum XAlignmentEnum
{
    Left,
    Right,
    Center,
    Justify
}
