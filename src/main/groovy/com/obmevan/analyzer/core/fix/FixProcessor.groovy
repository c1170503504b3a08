package com.obmevan.analyzer.core.fix

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.scanner.mule.MuleConstants
import com.obmevan.analyzer.core.scanner.wso2.WSO2Constants
import com.obmevan.analyzer.core.utils.Generated

import java.text.SimpleDateFormat
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class FixProcessor {

    private transient static final Logger log = LoggerFactory.getLogger(FixProcessor.name)

    Binding sharedData
    GroovyShell shell
    List<AutoFixLog> autoFixLogs

    protected FixProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        this.sharedData = sharedData
        this.sharedData.setProperty("SELF", this)
        this.shell = new GroovyShell(this.sharedData)
        this.autoFixLogs = autoFixLogs
    }

    abstract def apply(FixRequest fixRequest, Fix fix)

    def log(FixRequest fixRequest, Fix fix) {
        if (fix.autoFixLogs && fixRequest.logLocation) {
            File logFile = new File(fixRequest.logLocation)
            if (!logFile.exists()) {
                logFile.parentFile.mkdirs()
                logFile.createNewFile()
            }

            fix.autoFixLogs.each { autoFixLog ->
                def file = fix.destination ?: fixRequest.fileLocation
                if (autoFixLog.fileLocation) {
                    try {
                        file = shell.evaluate(autoFixLog.fileLocation)
                    } catch (Exception e) {
                        log.debug("Custom file path will not be available in preview mode")
                    }
                }

                if(file) {
                    file = new File(fixRequest.projectRootDirectory).toURI().relativize(new File(file).toURI()).getPath()
                }

                def rule
                if (ApiConstants.VALID_API_PROJECT_TYPES.contains(fixRequest.projectType)) {
                    rule = ApiConstants.API_BUILT_IN_RULES.get(fixRequest.ruleKey)
                } else if(fixRequest.projectType == 'wso2') {
                    rule = WSO2Constants.WSO2_BUILT_IN_RULES.get(fixRequest.ruleKey)
                } else {
                    rule = MuleConstants.MULE_BUILT_IN_RULES.get(fixRequest.ruleKey)
                }
                rule = rule ?: fixRequest.rule

                if (rule) {
                    def message = autoFixLog.message
                    try {
                        message = shell.evaluate(autoFixLog.message)
                    } catch (Exception e) {
                        log.debug("Custom message will not be available in preview mode")
                    }
                    autoFixLogs.add(AutoFixLog.create(message, file))
                    if(fixRequest.preview) return
                    def sw = new StringWriter()
                    CSVPrinter csvPrinter = new CSVPrinter(sw, CSVFormat.DEFAULT)
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    csvPrinter.printRecord(dateFormat.format(new Date()), fixRequest.ruleKey, rule.getRuleName(),
                            rule.getSeverity(), rule.getRuleType(), fixRequest.lineNumber, message,
                            file
                    )
                    csvPrinter.flush()
                    logFile.append(sw.toString())
                    csvPrinter.close()
                }
            }
        }
    }

    def getInputFile(FixRequest fixRequest, Fix fix) {
        return getFile(fixRequest, fix.inputFile)
    }

    def getOutputFile(FixRequest fixRequest, Fix fix) {
        return getOutputFile(fixRequest, fix, true)
    }

    @Generated
    def getOutputFile(FixRequest fixRequest, Fix fix, boolean createNew) {
        def file = getFile(fixRequest, fix.outputFile)
        if (createNew && !file.exists()) {
            file.createNewFile()
        }
        return file
    }

    def getFile(FixRequest fixRequest, String file) {
        if (!file) {
            return new File(fixRequest.fileLocation)
        }
        def code = file
        def targetFile = null
        if (code.trim().startsWith("def")) {
            targetFile = shell.evaluate("""
                        ${code}
                   """)
        } else {
            code = "return ${code}"
            targetFile = shell.evaluate(code)
            targetFile = new File(fixRequest.projectRootDirectory, targetFile)
        }
        targetFile.parentFile.mkdirs()
        return targetFile
    }

    static def clearFile(String fileLocation) {
        File file = new File(fileLocation)
        if (file.exists()) {
            return file.write("")
        }
    }

}
