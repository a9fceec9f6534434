package com.tormerio.boost;

parcelable HSBoostApp;
