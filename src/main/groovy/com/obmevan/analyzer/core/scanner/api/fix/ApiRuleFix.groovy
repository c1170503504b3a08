package com.obmevan.analyzer.core.scanner.api.fix

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.fix.RuleFix
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.scanner.api.ApiUtil
import com.obmevan.analyzer.core.scanner.api.IZApisScanner
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient

import com.obmevan.analyzer.core.scanner.api.fix.processor.NodeUpdateProcessor

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApiRuleFix extends RuleFix {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApiRuleFix.class)
	
	@Override
	@Generated
	List<AutoFixLog> apply(FixRequest fixRequest) {
		
		def autoFixLogs = []
		
		Rule rule = null
		if (fixRequest.fixDefinition) {
			rule = new Rule()
			rule.fixes = Rule.getFixes(fixRequest.fixDefinition)
		}else {
			rule = ApiConstants.API_BUILT_IN_RULES.get(fixRequest.ruleKey)
		}
		
		if (!rule || !rule.fixes || rule.fixes.isEmpty()) {
			return null
		}
		
		fixRequest.rule = rule
		
		Binding sharedData = new Binding()
		sharedData.setProperty("PROJECT_SETTINGS", fixRequest.projectSettings)
		sharedData.setProperty("PROJECT_ROOT_DIR", fixRequest.projectRootDirectory)
		sharedData.setProperty("PROJECT_VERSION", fixRequest.projectVersion)
		sharedData.setProperty("IS_PREVIEW", fixRequest.preview)
		sharedData.setProperty("ISSUE_FILE", new File(fixRequest.fileLocation))
		sharedData.setProperty("API_UTIL", ApiUtil.class)
		sharedData.setProperty("HTTP_CLIENT", HttpClient.class)
		
		def resp = null
		
		rule.fixes.each {
			if (it.type in 'update_node') {
				resp = new NodeUpdateProcessor(sharedData, autoFixLogs).apply(fixRequest, it)
			}else {
				LOGGER.warn("Invalid fix type - ${it.type}")
			}
			
			sharedData.setProperty("DATA", resp)
		}
		
		return autoFixLogs
	}

	@Override
	void fixAll(FixAllRequest fixAllRequest) {
		try {
			def apiRuleFixAll = new ApiRuleFixAll()
			apiRuleFixAll.fixAll(fixAllRequest)
		}catch(Exception e) {
			LOGGER.error("Error fixing all API issues", e)
		}
	}

	// Rescans and fixes again until nothing is left, no progress is made or 10 passes are done
	void _fixAll(FixAllRequest fixAllRequest, int counter, int resultsCount) {
		Analysis analysis = analyzeProject(fixAllRequest)
		def resolved = []
		def results = analysis.getScanResults().values().flatten()
		fixAll(results, 0, 0, fixAllRequest.maxIssuesToFix, resolved, fixAllRequest)
		counter++
		if (!results.isEmpty() && results.size() != resultsCount && counter < 10) {
			_fixAll(fixAllRequest, counter, results.size())
		}
	}

	@Override
	def fixIssue(FixAllRequest fixAllRequest, ScanResult scanResult) {
		try {
			updateFixRequest(fixAllRequest, scanResult)
			
			def apiRuleFix = new ApiRuleFix()
			def resp = apiRuleFix.apply(fixAllRequest.fixRequest)
			if (resp != null) LOGGER.info((fixAllRequest.fixRequest.preview ? '[PREVIEW] ' : '') + resp.join(","))
		}catch(Exception e) {
			LOGGER.error("Error applying fix for rule - ${fixAllRequest.getFixRequest().getRuleKey()}", e)
		}
	}
	
	@Override
	def analyzeProject(FixAllRequest fixAllRequest) {
		def izApisScanner = new IZApisScanner(fixAllRequest.rules, fixAllRequest.scanRequest)
		return izApisScanner.scanProject(new File(fixAllRequest.fixRequest.getProjectRootDirectory()))
	}
}
