package com.syronia.agentdock.accessibility
