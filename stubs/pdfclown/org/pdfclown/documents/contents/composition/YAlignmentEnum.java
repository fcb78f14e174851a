/*
 * Stand-in for PDF Clown (org.pdfclown.documents.contents.composition.YAlignmentEnum), backed by Apache PDFBox:
 * vertical alignment in BlockComposer; ZenveFen uses Top only.
 */
package org.pdfclown.documents.contents.composition;

public enum YAlignmentEnum
{
    Top
}
