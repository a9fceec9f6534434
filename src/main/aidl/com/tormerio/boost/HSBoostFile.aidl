package com.tormerio.boost;

parcelable HSBoostFile;
