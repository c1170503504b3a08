package com.obmevan.analyzer.core.scanner.mule.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.fix.FixProcessor
import com.obmevan.analyzer.core.utils.Generated

class PropertyProcessor extends FixProcessor {

    PropertyProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Override
    @Generated
    def apply(FixRequest fixRequest, Fix fix) {
        def propertyFile = getOutputFile(fixRequest, fix)
        fix.destination = propertyFile

        if (propertyFile.isDirectory()) return null
        propertyFile.createNewFile()
        Properties properties = new Properties()
        def fileReader = new FileReader(propertyFile)
        properties.load(fileReader)
        fileReader.close()

        sharedData.setProperty("APP_PROPERTY", properties)

        def resp = null
        try {
            resp = shell.evaluate(fix.code)
        }  catch (Exception e) {
            // A failed script leaves the file as it was and is not logged as applied
            e.printStackTrace()
            return null
        }

        if (!fixRequest.preview) {
            def outputStream = new FileOutputStream(propertyFile)
            properties.store(outputStream, "")
            outputStream.close()
        }

        log(fixRequest, fix)

        return resp
    }
}
