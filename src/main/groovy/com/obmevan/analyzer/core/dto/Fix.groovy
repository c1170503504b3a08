/*
 * Describes one fix: its type, code, input and output files, location and an optional list of log
 * entries. It can be built from positional arguments or from a parsed map. When built from a map,
 * the map's autoFixLogs entries are turned back into AutoFixLog objects.
 */
package com.obmevan.analyzer.core.dto

class Fix {
    String location
    String inputFile
    String outputFile
    String code

    String type
    List<AutoFixLog> autoFixLogs
    String destination

    Fix(String type, String code) {
        this(type, code, null, null)
    }

    Fix(String type, String code, String inputFile, String outputFile) {
        this(type, code, inputFile, outputFile, null)
    }

    Fix(Map jsonNode) {
        this(jsonNode.type as String,
             jsonNode.code as String,
             jsonNode.inputFile as String,
             jsonNode.outputFile as String,
             jsonNode.location as String)

        // Skipped when the map has no logs or an empty list, so autoFixLogs stays null.
        if (jsonNode.autoFixLogs) {
            jsonNode.autoFixLogs.each {
                addLog(it.message, it.fileLocation)
            }
        }
    }

    Fix(String type, String code, String inputFile, String outputFile, String location) {
        this.type = type
        this.code = code
        this.inputFile = inputFile
        this.outputFile = outputFile
        this.location = location
    }

    static create(String type, String code) {
        return new Fix(type, code)
    }

    static create(String type, String code, String inputFile, String outputFile) {
        return new Fix(type, code, inputFile, outputFile, null)
    }

    def addLog(String message){
        addLog(message, null)
    }

    def addLog(String message, String fileLocation){
        // The list is created on the first added log, so a Fix without logs keeps autoFixLogs
        // null.
        autoFixLogs = autoFixLogs ?: []
        autoFixLogs.add(AutoFixLog.create(message, fileLocation))
    }
}
