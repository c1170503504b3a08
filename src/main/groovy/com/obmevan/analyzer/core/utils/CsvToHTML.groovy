/*
 * Turns a CSV fix log into an HTML page. format opens the file if it exists, and generateHTML
 * parses it with the default CSV format into a table under a fixed header. formatRow writes each
 * row, and a missing file gives an empty body.
 */
package com.obmevan.analyzer.core.utils

import groovy.xml.MarkupBuilder
import org.apache.commons.csv.CSVFormat

class CsvToHTML {

    /**
     * Cells pass through mkp.yield as escaped text, so row can be the header list or a parsed CSV
     * record.
     */
    public static formatRow(doc, row) {
        doc.tr(class: 'fix-log-row') {
            row.each { cell ->
                td { mkp.yield(cell) }
            }
        }
    }

    public static format(String file) {
        File csvFile = new File(file)
        FileReader fileReader = null
        def html = null

        try {
            if (csvFile.exists()) {
                fileReader = new FileReader(csvFile)
            }

            // Runs even with a null reader when the file is missing, because generateHTML checks
            // existence again before parsing.
            html = generateHTML(csvFile, fileReader)
        } finally {
            if (fileReader) fileReader.close()
        }

        return html
    }

    public static generateHTML(File csvFile, FileReader fileReader) {
        def writer = new StringWriter()
        def doc = new MarkupBuilder(writer)
        def header = [
                'Fix Date', 'Rule Key', 'Description',
                'Severity', 'Type', 'Issue Line', 'Fix Log', 'File'
        ]
        def rows = null

        if (csvFile.exists()) {
            rows = CSVFormat.DEFAULT.parse(fileReader)
        } else {
            // An empty map holding an empty records list lets rows.records below work without a
            // parsed file.
            rows = [:]
            rows.records = []
        }

        doc.html {
            head {
                title('Auto Fix Logs')
                style('##STYLE##')
            }
            body {
                table {
                    header && thead { formatRow(doc, header) }
                    header && tbody {
                        // records are written in reverse file order
                        rows.records.reverseEach {
                            formatRow(doc, it)
                        }
                    }
                }
            }
        }

        return writer.toString()
    }
}
