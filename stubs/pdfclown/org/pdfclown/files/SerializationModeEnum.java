/*
 * Stand-in for PDF Clown (org.pdfclown.files.SerializationModeEnum), backed by Apache PDFBox.
 * Only the value ZenveFen uses; PDFBox always writes a standard PDF file.
 */
package org.pdfclown.files;

public enum SerializationModeEnum
{
    Standard
}
