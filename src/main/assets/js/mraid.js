// MRAID for rich-media ads. Each call goes to the app as prompt(JSON.stringify({method, types, args})),
// answered by the app's MraidJsBridge with {code, result}; the app fires events through window.mraidview.
(function() {
	var mraid = window.mraid = {};
	var listeners = {};
	var state = 'loading';
	var viewable = false;
	var size = {width: 0, height: 0};
	var appContext;
	var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
	var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: 'top-right', allowOffscreen: true};
	var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
	var callbackCount = 0;

	// a function argument is passed as the name of a global that calls it; an object as its JSON text
	function invoke(method, args) {
		var types = [];
		for (var i = 0; i < args.length; i++) {
			var a = args[i];
			if (typeof a == 'function') {
				var name = 'mraidCallback' + (callbackCount++);
				window[name] = a;
				args[i] = name;
			} else if (a === undefined) {
				args[i] = String(a);
			} else if (a !== null && typeof a == 'object' && !(a instanceof Array)) {
				args[i] = JSON.stringify(a);
			}
			types.push(args[i] instanceof Array ? 'array' : args[i] === null ? 'string' : typeof args[i]);
		}
		var answer = JSON.parse(prompt(JSON.stringify({method: method, types: types, args: args})));
		if (answer.code != 200) {
			throw 'mraid.' + method + ' failed: ' + answer.result;
		}
		return answer.result;
	}

	function call(method, count) {
		mraid[method] = function() {
			var args = Array.prototype.slice.call(arguments, 0, count);
			while (args.length < count) {
				args.push(undefined);
			}
			return invoke(method, args);
		};
	}

	var calls = {open: 1, close: 0, useCustomClose: 1, storePicture: 1, playVideo: 1, createCalendarEvent: 1,
		callForMotionEvent: 2, getParams: 1, getProgress: 0, pause: 0, resume: 0, viewMore: 1, removeRichAd: 0,
		setObjectViewable: 2, getUrlsForVids: 2, richMediaViewPing: 0, stageReady: 0, richMediaArea: 1, skipAd: 0,
		cancelSplashAdCountdown: 0, getUserKey: 0, hasApp: 2, openApp: 1, vibrate: 1, showSharePanel: 5,
		shareToWXFriend: 5, shareToWXTimeLine: 5, showLoginPanel: 2, getLoginStatus: 1, startMicrophone: 3,
		endMicrophone: 0};
	for (var method in calls) {
		call(method, calls[method]);
	}

	mraid.expand = function(url) {
		return invoke('expand', [expandProperties, url || '']);
	};
	mraid.resize = function() {
		return invoke('resize', [resizeProperties]);
	};
	mraid.setOrientationProperties = function(properties) {
		orientationProperties = properties;
		return invoke('setOrientationProperties', [properties]);
	};
	mraid.getExpandProperties = function() { return expandProperties; };
	mraid.setExpandProperties = function(properties) { expandProperties = properties; };
	mraid.getResizeProperties = function() { return resizeProperties; };
	mraid.setResizeProperties = function(properties) { resizeProperties = properties; };
	mraid.getOrientationProperties = function() { return orientationProperties; };
	mraid.getVersion = function() { return '2.0'; };
	mraid.getPlacementType = function() { return 'inline'; };
	mraid.getState = function() { return state; };
	mraid.isViewable = function() { return viewable; };
	mraid.getSize = function() { return size; };
	mraid.getAppContext = function() { return appContext; };

	mraid.addEventListener = function(event, listener) {
		(listeners[event] = listeners[event] || []).push(listener);
	};
	mraid.removeEventListener = function(event, listener) {
		var list = listeners[event] || [];
		for (var i = list.length - 1; i >= 0; i--) {
			if (!listener || list[i] === listener) {
				list.splice(i, 1);
			}
		}
	};

	function fire(event, args) {
		var list = (listeners[event] || []).slice(0);
		for (var i = 0; i < list.length; i++) {
			list[i].apply(mraid, args);
		}
	}

	// events from the app: stateChange, viewableChange, sizeChange, durationChange, landingPageDismiss,
	// applicationResignActive, applicationBecomeActive, networkStatusChange, loginStatusChange, property, ready
	window.mraidview = {
		fireEvent: function(event) {
			var args = Array.prototype.slice.call(arguments, 1);
			if (event == 'stateChange') {
				var wasLoading = state == 'loading';
				state = args[0];
				fire(event, args);
				if (wasLoading) {
					fire('ready', []);
				}
				return;
			}
			if (event == 'viewableChange') {
				viewable = args[0];
			} else if (event == 'sizeChange') {
				size = {width: args[0], height: args[1]};
			} else if (event == 'property' && args[0] && args[0].setAppContext !== undefined) {
				appContext = JSON.parse(args[0].setAppContext);
			}
			fire(event, args);
		},
		fireErrorEvent: function(message, action) {
			fire('error', [message, action]);
		}
	};

	invoke('mraidLoaded', []);
})();
